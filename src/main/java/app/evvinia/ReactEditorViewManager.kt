/*
 * Builds ScrollAnimationView instances for React Native and passes each prop setter's value
 * straight to the matching view property or method, without validation.
 */
package app.evvinia

import app.keyboardgesture.ScrollAnimationView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext

class ReactEditorViewManager(mReactContext: ReactApplicationContext) {
    fun createView(reactContext: ThemedReactContext): ScrollAnimationView {
        return ScrollAnimationView(reactContext)
    }

    /**
     * The interpolator string is stored as given; interpreting it is left to the view.
     */
    fun setInterpolator(view: ScrollAnimationView, interpolator: String) {
        view.interpolator = interpolator
    }

    fun setOffset(view: ScrollAnimationView, offset: Double) {
        view.offset = offset
    }

    /**
     * The flag is forwarded unchanged to the view's off-screen keyboard scroll setting.
     */
    fun setKeyboardOffWhenVisible(view: ScrollAnimationView, ignore: Boolean) {
        view.setScrollKeyboardOffScreenWhenVisible(ignore)
    }

    fun setKeyboardOnWhenNotVisible(view: ScrollAnimationView, setToTrue: Boolean) {
        view.setScrollKeyboardOnScreenWhenNotVisible(setToTrue)
    }

    companion object
}
