/*
 * Turns each insets dispatch into a translationY animation of the whole view; onKeyboardChanged
 * makes the decision and can also be called directly with a height. Each call starts the view's
 * property animator from the current translation, so a hide during a show moves back from wherever
 * the content had got to.
 */
package app.keyboardgesture

import android.content.Context
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

/**
 * A view that moves its content with the software keyboard: while the keyboard shows, the content
 * slides up by the keyboard's height plus [offset], and back down when it hides, animated with the
 * named [interpolator] ("linear", "easeIn", "easeOut"; anything else eases in and out). The two
 * flags let the keyboard be scrolled off screen while it is visible (the content stays put) and
 * back on screen while it is not (the content moves back at once, without animation).
 */
class ScrollAnimationView(context: Context) : FrameLayout(context) {
    var interpolator: String = "easeInOut"
    var offset: Double = 0.0
    private var keyboardOffScreenWhenVisible = false
    private var keyboardOnScreenWhenNotVisible = false

    fun setScrollKeyboardOffScreenWhenVisible(value: Boolean) {
        keyboardOffScreenWhenVisible = value
    }

    fun setScrollKeyboardOnScreenWhenNotVisible(value: Boolean) {
        keyboardOnScreenWhenNotVisible = value
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val keyboardVisible = insets.isVisible(WindowInsets.Type.ime())
        onKeyboardChanged(keyboardVisible, insets.getInsets(WindowInsets.Type.ime()).bottom)
        // The insets go on unchanged, so the frame's own insets handling still runs.
        return super.onApplyWindowInsets(insets)
    }

    /** The translation the content takes for the keyboard's state. */
    fun onKeyboardChanged(visible: Boolean, keyboardHeight: Int) {
        // The content stays where it is, even part way through an earlier animation.
        if (visible && keyboardOffScreenWhenVisible) return
        if (!visible && keyboardOnScreenWhenNotVisible) {
            // Cancelled first, or a running show animation would keep moving the content after the
            // jump to 0.
            animate().cancel()
            translationY = 0f
            return
        }
        // Up is negative Y: a keyboard of 800 px with offset 16.0 gives -816f, and hiding targets
        // 0f.
        val target = if (visible) -(keyboardHeight + offset).toFloat() else 0f
        animate().translationY(target).setInterpolator(interpolatorFor(interpolator)).start()
    }

    /**
     * A new interpolator is built on each change, so a new name takes effect at the next keyboard
     * change.
     */
    private fun interpolatorFor(name: String): Interpolator = when (name) {
        "linear" -> LinearInterpolator()
        "easeIn" -> AccelerateInterpolator()
        "easeOut" -> DecelerateInterpolator()
        else -> AccelerateDecelerateInterpolator()
    }
}
