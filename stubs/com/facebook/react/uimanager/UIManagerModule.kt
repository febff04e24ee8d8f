// Stand-in for React Native's UIManagerModule: only the UI-block queue. addUIBlock queues a block;
// the host runs the queued blocks, in order, with runUIBlocks (on the UI thread).
package com.facebook.react.uimanager

open class UIManagerModule {
    private val pending = ArrayList<UIBlock>()

    /**
     * Blocks run only via runUIBlocks here; React Native runs them itself after the UI batch.
     */
    fun addUIBlock(block: UIBlock) {
        synchronized(pending) { pending.add(block) }
    }

    /** Runs and removes every queued block; blocks queued while running wait for the next call. */
    fun runUIBlocks(nativeViewHierarchyManager: NativeViewHierarchyManager): Int {
        val blocks = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        blocks.forEach { it.execute(nativeViewHierarchyManager) }
        return blocks.size
    }

    /** How many blocks wait to run. */
    fun pendingUIBlockCount(): Int = synchronized(pending) { pending.size }
}
