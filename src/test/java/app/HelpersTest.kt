/*
 * Calls helper classes under Robolectric the way their hosts call them, and checks what each
 * returns or changes. The helpers covered are argument converters, React view managers, a web view
 * wrapper, a screen shadow node, a request factory, an attribution builder and drawable sizing.
 * Most tests build their own objects and read back results straight away. The view-manager and
 * shadow-node tests share the two React contexts created with the instance. The request test
 * starts a local HTTP server and records what reaches it, so the test can compare the headers and
 * body sent with the callbacks that fire.
 */
package app

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import app.TestSupport.app
import app.evvinia.ReactEditorViewManager
import app.evvinia.ReactLockViewManager
import app.request.RequestFactory
import app.request.HttpClient
import app.urltypes.AndroidUriArgumentType
import app.urltypes.UriArgumentType
import app.urltypes.UrlArgumentType
import attribution.AttributionFactory
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.reactnativecommunity.webview.RNCWebView
import com.reactnativecommunity.webview.WebViewWrapper
import com.sun.net.httpserver.HttpServer
import com.swmansion.rnscreens.ScreenShadowNode
import com.swmansion.rnscreens.ScreenContainer
import graphics.geometry.PackedSize
import graphics.util.DrawableUtils
import j3.Header
import j3.Interceptor
import j3.RequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The React Native, Expo and helper pieces, each called as its host calls it. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * One application-level React context serves every manager and shadow node here; the themed
     * context wraps it and is what createView receives.
     */
    private val reactContext = ReactApplicationContext(app)
    private val themed = ThemedReactContext(reactContext, app)

    @Test
    fun expoArgumentTypesConvertStringsAndDynamics() {
        // Only asString is overridden, so the URI converter is shown reading a Dynamic through its
        // string form.
        val dynamic = object : Dynamic { override fun asString() = "https://example.org/a?b=1" }
        assertEquals(URI("https://example.org/a?b=1"), UriArgumentType(false).convertFromDynamic(dynamic))
        assertEquals(URL("https://example.org/a?b=1"), UrlArgumentType(false).convertFromAny("https://example.org/a?b=1"))
        assertEquals(Uri.parse("content://media/1"), AndroidUriArgumentType(true).convertFromAny("content://media/1"))
        // A path with no scheme cannot form a URL, so the conversion throws MalformedURLException,
        // which runCatching captures for the type check.
        assertTrue(runCatching { UrlArgumentType(false).convertFromAny("/relative/path") }.exceptionOrNull() is MalformedURLException)
    }

    @Test
    fun keyboardGestureViewFollowsTheKeyboardAsConfigured() {
        val manager = ReactEditorViewManager(reactContext)
        val view = manager.createView(themed)
        // Linear interpolation plus an offset of 20 means a 300-pixel keyboard should lift the
        // view by 300 + 20, to translationY -320.
        manager.setInterpolator(view, "linear")
        manager.setOffset(view, 20.0)
        view.onKeyboardChanged(visible = true, keyboardHeight = 300)
        // A zero duration and a one-second idle of the main looper let the translation reach its
        // end value before it is read.
        view.animate().setDuration(0)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(-320f, view.translationY)

        // With this flag set, a hidden keyboard leaves the view at 0.
        manager.setKeyboardOnWhenNotVisible(view, true)
        view.onKeyboardChanged(visible = false, keyboardHeight = 0)
        assertEquals(0f, view.translationY)

        // With the off-when-visible flag set, even a shown 300-pixel keyboard leaves translationY
        // at 0.
        manager.setKeyboardOffWhenVisible(view, true)
        view.onKeyboardChanged(visible = true, keyboardHeight = 300)
        assertEquals(0f, view.translationY)
    }

    @Test
    fun lockedScrollViewTakesNoScroll() {
        val manager = ReactLockViewManager(reactContext)
        val view = manager.createView(themed)
        // A 5000-pixel child inside a 100-pixel frame gives the view room to scroll, so a zero
        // scrollY below comes from the lock and not from missing content.
        view.addView(android.view.View(app).apply { minimumHeight = 5000 })
        val exactly = android.view.View.MeasureSpec.makeMeasureSpec(100, android.view.View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        view.layout(0, 0, 100, 100)
        // While locked, scrollTo is ignored and a down touch is not consumed.
        manager.setLocked(view, true)
        view.scrollTo(0, 50)
        assertEquals(0, view.scrollY)
        assertTrue(!view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
        // Unlocking restores normal scrolling to the requested 50.
        manager.setLocked(view, false)
        view.scrollTo(0, 50)
        assertEquals(50, view.scrollY)
    }

    @Test
    fun webViewWrapperHoldsItsTransparentWebView() {
        val webView = RNCWebView(app)
        // Before any wrapper holds the web view, the static lookup answers -1.
        assertEquals(-1, WebViewWrapper.getWebViewId(webView))
        val wrapper = WebViewWrapper(app, webView).apply { id = 77 }
        assertSame(webView, wrapper.webView)
        // The wrapper's id of 77 is what the lookup returns for the inner web view once wrapped.
        assertEquals(77, WebViewWrapper.getWebViewId(webView))
    }

    @Test
    fun screenShadowNodeQueuesTheContainersUpdatesBeforeLayout() {
        val uiManager = UIManagerModule()
        reactContext.registerNativeModule(UIManagerModule::class.java, uiManager)
        val node = ScreenShadowNode(reactContext).apply { reactTag = 12 }
        // The node queues its container update here; nothing runs until the UI manager runs its
        // blocks.
        node.onBeforeLayout(NativeViewHierarchyOptimizer())

        val container = ScreenContainer(app)
        // The container is added under tag 12, the node's reactTag, so the queued block finds it
        // and performs exactly one update.
        uiManager.runUIBlocks(NativeViewHierarchyManager().apply { addView(12, container) })
        assertEquals(1, container.updatesPerformed)
    }

    @Test
    fun requestsReachTheServerWithTheirHeadersAndCallTheCallbacks() {
        // The handler runs on the server's threads, so it fills a copy-on-write list that the test
        // thread reads.
        val received = CopyOnWriteArrayList<String>()
        // Port 0 lets the system choose a free port; base reads the actual one back from the
        // server's address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Token")} ${exchange.requestHeaders.getFirst("X-Intercepted")} ${exchange.requestBody.readBytes().decodeToString()}")
            // Only /missing answers 404; every other path gets 200 with the body ok.
            val status = if (exchange.requestURI.path == "/missing") 404 else 200
            val body = "ok".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The manager finds its client through its registry, so HttpClient is registered
            // before any request is made.
            val manager = RequestManager().apply { getRegistry().register(HttpClient::class.java, HttpClient()) }
            val calls = CopyOnWriteArrayList<String>()
            // The interceptor adds its header to the connection, so the server can show that
            // interceptors ran.
            val interceptor = Interceptor { connection, _ -> connection.setRequestProperty("X-Intercepted", "yes") }
            // Passing a body makes the request a POST; success records the response body, then the
            // complete callback runs.
            RequestFactory.createRequest(
                manager, "$base/items", listOf(Header("X-Token", "t1")), listOf(interceptor),
                { r: Any? -> calls.add("success ${(r as HttpClient.Response).body}") },
                { e: Any? -> calls.add("error $e") }, null, null, { _: Any? -> calls.add("complete") },
                Mc.RequestBody("text/plain", "hello".toByteArray()),
            )
            // The checks follow the call directly, so the request and its callbacks have finished
            // by the time createRequest returns.
            assertEquals(listOf("POST /items t1 yes hello"), received)
            assertEquals(listOf("success ok", "complete"), calls)

            // Mask bits 2 and 4 put the empty defaults in for the headers and interceptors.
            calls.clear()
            // With no body and the 404 path, the request is a GET, both headers arrive as null,
            // and the body is empty.
            RequestFactory.createRequestWithDefaults(
                manager, "$base/missing", listOf(Header("X-Token", "t1")), listOf(interceptor), null,
                { e: Any? -> calls.add("error ${(e as HttpClient.HttpException).response.statusCode}") },
                null, null, { _: Any? -> calls.add("complete") }, null, 2 or 4, null,
            )
            assertEquals("GET /missing null null ", received.last())
            assertEquals(listOf("error 404", "complete"), calls)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun attributionCopiesBoundsPositionAndMapsAsPassed() {
        val component = mapOf("screen" to "home")
        // The rect spans 10 to 110 across and 20 to 70 down, so width is 100 and height 50; the
        // point gives x 3 and y 4.
        val data = AttributionFactory.buildAttribution(
            component, emptyMap<String, String>(), null, mapOf("event" to "tap"), Rect(10, 20, 110, 70),
            "buy", PointF(3f, 4f), null, 42, true, null,
        )
        assertEquals(100, data.width)
        assertEquals(50, data.height)
        assertEquals(3f, data.x)
        assertEquals(4f, data.y)
        // The component map is kept as the very object passed, while the null campaign map stays
        // null.
        assertSame(component, data.componentAttribution)
        assertNull(data.campaignAttribution)
        assertEquals(mapOf("event" to "tap"), data.eventAttribution)
    }

    @Test
    fun drawableSizeIsPackedAndUnspecifiedWithoutIntrinsicSize() {
        val shape = ShapeDrawable().apply { intrinsicWidth = 3; intrinsicHeight = 5 }
        // Width 3 goes into the high 32 bits and height 5 into the low bits: (3 shl 32) or 5.
        assertEquals((3L shl 32) or 5L, DrawableUtils.getDrawableSize(shape))
        // A ColorDrawable has no intrinsic size, so the result is the packed unspecified value.
        assertEquals(PackedSize.unspecified(), DrawableUtils.getDrawableSize(ColorDrawable()))
        // The helper's handler is bound to the main looper, so work posted through it runs on the
        // main thread.
        assertSame(Looper.getMainLooper(), DrawableUtils.mainHandler.looper)
    }
}
