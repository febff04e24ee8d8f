package com.reactnativecommunity.webview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

class WebViewWrapper(context: Context, webView: RNCWebView) : FrameLayout(context) {

    val webView: RNCWebView

    init {
      webView.setBackgroundColor(Color.TRANSPARENT)
      addView(webView)
      // The field is read back as child 0. The layout was empty before addView, so child 0 is the
      // view passed in.
      this.webView = getChildAt(0) as RNCWebView
    }

    companion object {
      // Id of the view that holds the given web view, or -1 if it has none.
      @JvmStatic
      fun getWebViewId(webView: WebView): Int {
        val parent = webView.parent
        return (if (parent is View) parent else null)?.id ?: -1
      }
    }

}
