/*
 * Builds ScrollLockView instances for React Native and applies the locked prop.
 */
package app.evvinia

import app.scrolllock.ScrollLockView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext

class ReactLockViewManager(mReactContext: ReactApplicationContext) {

    fun createView(reactContext: ThemedReactContext): ScrollLockView {
        return ScrollLockView(reactContext)
    }

    /**
     * True calls lock and false calls unlock, so each update invokes exactly one of them.
     */
    fun setLocked(view: ScrollLockView, locked: Boolean) {
        if (locked) {
            view.lock()
        } else {
            view.unlock()
        }
    }

    companion object
}
