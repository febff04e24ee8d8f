// Stand-in for react-native-webview's RNCWebView: a plain android.webkit.WebView here.
package com.reactnativecommunity.webview

import android.content.Context
import android.webkit.WebView

open class RNCWebView(context: Context) : WebView(context)
