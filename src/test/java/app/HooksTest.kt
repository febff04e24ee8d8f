/*
 * Drives each hook method directly, with a test chain standing in for the hooked call. Each test
 * starts protection with either the blocking or the relaxed configuration, then checks the value
 * the hook returns and the events recorded in TestSupport. A hook receives the chain, its inputs
 * and, where needed, the object the call was made on. It chooses whether to proceed, what to
 * return and what to report. A content provider that answers every query with one made-up row lets
 * path resolution run without real storage. setUp resets the shared state before every test.
 */
package app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import libcore.content.type.MimeMap
import android.webkit.PermissionRequest
import android.webkit.WebView
import app.TestSupport.app
import app.TestSupport.names
import app.files.FileSpec
import app.files.PathResolver
import app.guard.ProtectionManager
import app.hooks.ExifHooks
import app.hooks.IdentifiersHook
import app.hooks.MobileProtectWebview
import app.hooks.WebViewHook
import com.brisario.mobileprotect.test.R
import hooking.HookChain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The hooks as the host's hook framework calls them: a test's chain plays the original call. */
@RunWith(RobolectricTestRunner::class)
class HooksTest {
    /**
     * Proceed runs the given lambda and records the arguments the hook actually forwarded, so a
     * test can see what the hook changed.
     */
    private class Chain(private val thisObject: Any?, private val original: (Array<Any?>) -> Any?) : HookChain {
        var proceededWith: Array<Any?>? = null
        override fun proceed(args: Array<Any?>): Any? = original(args).also { proceededWith = args }
        /**
         * getArgs always returns one placeholder; tests pass real inputs through the hook methods'
         * own parameters.
         */
        override fun getArgs(): Array<Any?> = arrayOf("original")
        override fun getThisObject(): Any? = thisObject
    }

    /** Answers every query with one row: its _data column tells the URI and the selection args. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_data", "_display_name")).apply {
                // The path is /files plus the URI's path plus, when selection args are given, a
                // question mark and the args joined by commas: a query on /doc/1 with args [42]
                // yields /files/doc/1?42.
                addRow(arrayOf("/files${uri.path}${args?.joinToString(",", "?") ?: ""}", "name"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Pairs each recorded event's name with its sensitive_api_name context entry, giving NAME:null
     * when the entry is absent.
     */
    private fun apiNames() = TestSupport.events.map { "${it.name}:${it.data?.contextMap?.get("sensitive_api_name")}" }

    @Test
    fun gpsExifTagsReadNullUnderABlockingRule() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        val hook = ExifHooks.getInstance()
        // Under the blocking configuration the GPS tag reads null and both a request and a block
        // event are reported, while a non-location tag passes through unchanged.
        assertNull(hook.getExifTag(Chain(null) { "48.85" }, "GPSLatitude"))
        assertEquals(listOf("SENSITIVE_API_REQUESTED:PHOTO_EXIF", "SENSITIVE_API_BLOCKED:PHOTO_EXIF"), apiNames().filter { it.startsWith("SENS") })
        assertEquals("Pixel", hook.getExifTag(Chain(null) { "Pixel" }, "Model"))

        ProtectionManager.start(app, R.xml.relaxed)
        // Under the relaxed configuration the original value comes back.
        assertEquals("48.85", hook.getExifTag(Chain(null) { "48.85" }, "GPSLatitude"))
        // Without a rule the hook's debug logging runs, as logging is enabled.
        assertTrue(ShadowLog.getLogsForTag("MP_ANDROID").any { it.msg == "exif location not enabled" })
    }

    @Test
    fun theAndroidIdIsZeroedUnderABlockingRuleAndOnlyReportedOtherwise() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        val hook = IdentifiersHook.getInstance()
        // The android_id setting is replaced instead of being returned as is, while other settings
        // keep the original result.
        assertEquals("0000000000000000", hook.interceptSecureSetting(Chain(null) { "a1b2" }, app.contentResolver, "android_id"))
        assertEquals("1", hook.interceptSecureSetting(Chain(null) { "1" }, app.contentResolver, "adb_enabled"))

        // Clearing events first shows that the relaxed run reports only the request, with no
        // block.
        TestSupport.events.clear()
        ProtectionManager.start(app, R.xml.relaxed)
        assertEquals("a1b2", hook.interceptSecureSetting(Chain(null) { "a1b2" }, app.contentResolver, "android_id"))
        assertEquals(listOf("SENSITIVE_API_REQUESTED:ANDROID_ID"), apiNames().filter { it.startsWith("SENS") })
    }

    @Test
    fun webViewFileAccessIsReportedAndTurnedOffBeforeTheOriginalRuns() {
        val webView = WebView(app)
        webView.settings.allowFileAccess = true
        // The original call records the file-access setting as it stands when it runs, so the test
        // sees whether the hook changed it beforehand.
        var seenByOriginal = true
        val chain = Chain(webView) { seenByOriginal = webView.settings.allowFileAccess }

        ProtectionManager.start(app, R.xml.relaxed)
        // Relaxed: the setting is left on and only the insecure initialization is reported.
        MobileProtectWebview.getInstance().restrictWebViewFileAccess(chain)
        assertTrue(seenByOriginal)
        assertEquals(listOf("INSECURE_WEBVIEW_INITIALIZED"), names().filter { "WEBVIEW" in it })

        TestSupport.events.clear()
        ProtectionManager.start(app, R.xml.mobileprotect)
        // Blocking: file access is off by the time the original runs, and both file-URL access
        // settings are off too.
        MobileProtectWebview.getInstance().restrictWebViewFileAccess(chain)
        assertFalse(seenByOriginal)
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        // The first event is repeated from the earlier run; the second one reports the change that
        // was made.
        assertEquals(listOf("INSECURE_WEBVIEW_INITIALIZED", "SECURE_WEBVIEW_INITIALIZED_BY_MP"), names().filter { "WEBVIEW" in it })
    }

    @Test
    fun blockedCaptureResourcesAreTakenOutOfTheWebViewsPermissionRequest() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://example.org")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID)
            override fun grant(resources: Array<String>) {}
            override fun deny() {}
        }
        // The original returns its arguments, and proceededWith holds the request the hook passed
        // on.
        val chain = Chain(null) { it }
        WebViewHook.getInstance().onPermissionRequest(chain, request)
        // The forwarded request keeps only the protected-media ID; audio and video capture are
        // dropped.
        val passedOn = chain.proceededWith!![0] as PermissionRequest
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), passedOn.resources)
        // Each blocked resource gives a request and a block event, microphone first and then
        // camera.
        assertEquals(
            listOf("SENSITIVE_API_REQUESTED:MICROPHONE", "SENSITIVE_API_BLOCKED:MICROPHONE", "SENSITIVE_API_REQUESTED:CAMERA", "SENSITIVE_API_BLOCKED:CAMERA"),
            apiNames().filter { it.startsWith("SENS") },
        )
    }

    /**
     * Registers the provider under the authority and lists it with the package manager as a
     * documents provider, which DocumentsContract checks before treating the authority's URIs as
     * document URIs.
     */
    private fun registerDocumentsProvider(authority: String) {
        Robolectric.buildContentProvider(FilesProvider::class.java).create(authority)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority } },
        )
    }

    @Test
    fun guardedContentQueriesGiveNoCursorUnderABlockingRule() {
        // Both authorities answer any query; clearing after start leaves only the events of the
        // queries below.
        Robolectric.buildContentProvider(FilesProvider::class.java).create("com.android.contacts")
        Robolectric.buildContentProvider(FilesProvider::class.java).create("app.test.files")
        ProtectionManager.start(app, R.xml.mobileprotect)
        TestSupport.events.clear()

        // Contacts is blocked, so the data column lookup returns null instead of a path, with one
        // request and one block event.
        assertNull(PathResolver.getDataColumnPath(app, ContactsContract.Contacts.CONTENT_URI, null, null))
        assertEquals(listOf("SENSITIVE_API_REQUESTED:CONTACTS", "SENSITIVE_API_BLOCKED:CONTACTS"), apiNames())
        // An ordinary content URI still resolves to the provider's _data row: /files plus /doc/1,
        // with no selection args.
        assertEquals("/files/doc/1", PathResolver.resolvePath(app, Uri.parse("content://app.test.files/doc/1")))
    }

    @Test
    fun pathsResolveFromFilesContentAndDocuments() {
        Robolectric.buildContentProvider(FilesProvider::class.java).create("media")
        registerDocumentsProvider("com.android.externalstorage.documents")
        registerDocumentsProvider("com.android.providers.downloads.documents")
        registerDocumentsProvider("com.android.providers.media.documents")
        ProtectionManager.start(app, R.xml.mobileprotect)

        // A file URI resolves to its own path.
        assertEquals("/sdcard/a.txt", PathResolver.resolvePath(app, Uri.parse("file:///sdcard/a.txt")))
        val external = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.txt")
        // A primary: document ID resolves under the app's external files directory in this run.
        assertEquals("${app.getExternalFilesDir(null)}/Download/a.txt", PathResolver.resolvePath(app, external))
        val download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/storage/Download/b.pdf")
        // A raw: document ID gives the path that follows the prefix directly.
        assertEquals("/storage/Download/b.pdf", PathResolver.resolvePath(app, download))
        val image = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")
        // image:42 becomes a query on the images collection with 42 as the selection arg, so the
        // row reads /files, then that collection's path, then ?42.
        assertEquals("/files${MediaStore.Images.Media.EXTERNAL_CONTENT_URI.path}?42", PathResolver.resolvePath(app, image))
        // The photos rule does not block: the query is reported and runs.
        assertEquals(listOf("SENSITIVE_API_REQUESTED:PHOTO_ACCESS"), apiNames().filter { it.startsWith("SENS") })
    }

    @Test
    fun fileNamesGetTheirExtensionOnce() {
        // Installs a MIME map with jpg for image/jpeg and a test type whose extension ends in a
        // dot.
        MimeMap.setDefaultSupplier {
            MimeMap.builder().addMimeMapping("image/jpeg", listOf("jpg")).addMimeMapping("application/x-dotted", listOf("tar.")).build()
        }
        // A name without the extension gets it appended, and one already ending in .jpg is not
        // given a second one.
        assertEquals("/dl/photo.jpg", FileSpec("photo", "image/jpeg", "/dl").getFullPath())
        assertEquals("/dl/photo.jpg", FileSpec("photo.jpg", "image/jpeg", "/dl").getFullPath())
        // A type with no mapping gets bin, and a null directory leaves only the leading slash.
        assertEquals("/blob.bin", FileSpec("blob", "application/octet-stream", null).getFullPath())
        // The trailing dot in the mapped extension is not doubled, giving a.tar.
        assertEquals("/dl/a.tar", FileSpec("a", "application/x-dotted", "/dl").getFullPath())
    }
}
