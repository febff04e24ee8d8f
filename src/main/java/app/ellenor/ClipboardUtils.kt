/*
 * Reports whether the first clipboard item holds non-blank text; any thrown exception yields
 * false.
 */
package app.ellenor

import android.content.ClipboardManager
import android.content.Context

internal fun ClipboardManager.hasClipboardText(context: Context): Boolean = runCatching {
    this.primaryClip?.getItemAt(0)?.coerceToText(context).isNullOrBlank().not()
}.getOrDefault(false)
