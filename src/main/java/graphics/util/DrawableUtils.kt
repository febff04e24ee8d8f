package graphics.util

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import graphics.geometry.PackedSize
import graphics.geometry.packSize
import kotlin.LazyThreadSafetyMode

/**
 * Helpers for Android [Drawable]s and a shared [Handler] on the main [Looper].
 */
object DrawableUtils {

    /**
     * Returns the packed intrinsic size of the given [Drawable], or an
     * unspecified size when the drawable reports a negative intrinsic width
     * or height.
     */
    @JvmStatic
    fun getDrawableSize(drawable: Drawable): Long = computeDrawableSize(drawable)

    /**
     * Lazily created [Handler] bound to the main looper.
     */
    @JvmStatic
    val mainHandler: Handler by lazy(LazyThreadSafetyMode.NONE) {
        // NONE takes no lock, so simultaneous first access from two threads may build two
        // handlers, both on the main looper.
        Handler(Looper.getMainLooper())
    }

    private fun computeDrawableSize(drawable: Drawable): Long {
        // A drawable without an intrinsic size reports -1, but a zero size is still packed.
        return if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            packSize(drawable.intrinsicWidth, drawable.intrinsicHeight)
        } else PackedSize.unspecified()
    }
}
