/*
 * Drives MainActivity through Robolectric and checks its behaviour by playing the page's and the
 * system's parts by hand. The test calls the WebView's client callbacks, answers the back bridge,
 * returns permission and picker results, and then reads what the activity started, showed or
 * evaluated. Each test starts from an activity freshly built and set up in the @Before method. All
 * view access goes through getters that walk the view tree by child index, so they always reach
 * the current activity, including after recreate. Small fakes record what the activity does with
 * web requests, permission requests and picker parameters.
 */
package gg.weldario.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The jobs of ../shared/JOBS.md, each through MainActivity as Android starts it. The page and the
 * system play their parts through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Rebuilt before every test. Recreate swaps the activity it holds, so everything below is a
     * getter and not a stored value.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Reached by position: child 0 of the content root holds the WebView and bottom bar, child 1
     * is the progress bar and child 2 is the offline overlay. Reordering them in MainActivity
     * breaks these casts.
     */
    private val root get() = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
    private val web get() = (root.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    private val bar get() = (root.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
    private val progress get() = root.getChildAt(1) as ProgressBar
    private val offline get() = root.getChildAt(2) as TextView
    /**
     * The WebView's shadow records loaded URLs, evaluated JavaScript, registered interfaces and
     * clients, which the tests read back instead of running a page.
     */
    private val page get() = shadowOf(web)
    private val client get() = page.webViewClient
    private val chrome get() = page.webChromeClient
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Looks an item up by its tag. first throws NoSuchElementException when no item carries that
     * key.
     */
    private fun item(key: String) = (0 until bar.childCount).map { bar.getChildAt(it) }.first { it.tag == key }

    /**
     * Goes through the dispatcher, so the activity's registered back callbacks run as they would
     * for a real press.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /** The page's answer through the `KritNativeBack` bridge. */
    private fun answer(id: Int, handled: Boolean) {
        val bridge = page.getJavascriptInterface("KritNativeBack")
        // complete is looked up with primitive int and boolean parameter types, so it must be
        // declared with exactly those. Setting isAccessible lets the call reach it even when the
        // bridge class is not public.
        bridge.javaClass.getMethod("complete", Int::class.java, Boolean::class.java).apply { isAccessible = true }.invoke(bridge, id, handled)
    }

    /**
     * Pops the next intent the activity started, so each call consumes one. It returns null once
     * none are left.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * From here on, starting an intent that no installed activity resolves throws, as on a device
     * with no matching app.
     */
    private fun noAppCanStart() = shadowOf(activity.application).checkActivities(true)

    /** Answers the system permission dialog as Android does. */
    private fun answerPermission(granted: Boolean) {
        // Pops started-for-result intents until it reaches the permission request. The sequence
        // ends at null, so first throws and fails the test when no request was started.
        val intent = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        // Echoes the requested names back with a single result, which fits a request for one
        // permission.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data)
    }

    /**
     * A main-frame GET with a user gesture and no redirect. Only the URL and the frame flag vary
     * between calls.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records instead of acting: granted keeps the resources passed to grant, and denied turns
     * true on deny, so tests can assert which answer the activity gave.
     */
    private class Mic(origin: String, private vararg val asked: String) : PermissionRequest() {
        private val uri = Uri.parse(origin)
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = uri
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * Minimal picker parameters for opening one file of any type.
     */
    private class Files : WebChromeClient.FileChooserParams() {
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
    }

    /** Stands in for Android's WebView package, which parses a picker's result. */
    private fun parseFileChooserResultsLikeWebView() {
        val types = arrayOf(WebViewFactoryProvider::class.java, WebViewFactoryProvider.Statics::class.java)
        // The proxy serves both interfaces. getStatics returns the proxy itself,
        // parseFileChooserResult turns the intent's data URI into a one-element array (or null
        // when there is none), and every other method returns null.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, types) { proxy, method, args ->
            when (method.name) {
                "getStatics" -> proxy
                "parseFileChooserResult" -> (args[1] as Intent?)?.data?.let { arrayOf(it) }
                else -> null
            }
        }
        // Setting the private static field makes WebViewFactory hand out this proxy as its
        // provider.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    /**
     * True only when every system-bar type is among the requested visible types. Masking with
     * systemBars and comparing the result to it checks all the bits, not just any one of them.
     */
    private fun systemBarsShown() = WindowInsetsCompat.Type.systemBars().let { activity.window.insetsController!!.requestedVisibleTypes and it == it }

    // 1. Open the web app

    @Test
    fun opensWebApp() {
        val context = RuntimeEnvironment.getApplication()
        // The manifest's launcher entry must name MainActivity itself.
        assertEquals(MainActivity::class.java.name, context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className)
        assertEquals(0xFF0C0C0C.toInt(), activity.window.statusBarColor)
        assertEquals(0xFF0C0C0C.toInt(), activity.window.navigationBarColor)
        // Sizes are given in dp and scaled by density, with toInt truncating. At density 1.5, for
        // example, the bar is 96 px and the progress bar 3 px.
        val density = activity.resources.displayMetrics.density
        assertEquals((64 * density).toInt(), bar.layoutParams.height)
        assertEquals((2 * density).toInt(), progress.layoutParams.height)
        assertEquals(View.GONE, offline.visibility)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" KritAndroid/1.0"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))
        assertNotNull(page.getJavascriptInterface("KritNativeBack"))
        assertEquals(MainActivity.HOME, page.lastLoadedUrl)

        // Progress reports set the bar directly. Finishing the page hides the bar and adds the
        // krit-android class to the document.
        chrome.onProgressChanged(web, 40)
        assertEquals(40, progress.progress)
        client.onPageFinished(web, MainActivity.HOME)
        assertEquals(View.GONE, progress.visibility)
        assertEquals("document.documentElement.classList.add('krit-android')", page.lastEvaluatedJavascript)
    }

    // 2. Switch sections from the bottom bar

    @Test
    fun switchesSections() {
        // The bar's order and tags are fixed, and item finds items by these tags.
        assertEquals(listOf("home", "friends", "messages", "servers", "voice"), (0 until bar.childCount).map { bar.getChildAt(it).tag })
        assertTrue(item("home").isSelected)
        item("servers").performClick()
        assertTrue(item("servers").isSelected)
        assertFalse(item("home").isSelected)
        val servers = "window.KritAndroid && window.KritAndroid.navigate(\"servers\")"
        assertEquals(servers, page.lastEvaluatedJavascript)

        // Calls the private navigate with a section that is not on the bar. The selection and the
        // last evaluated script are expected to stay as they were.
        MainActivity::class.java.getDeclaredMethod("navigate", String::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(activity, "settings", true)
        assertTrue(item("servers").isSelected)
        assertEquals(servers, page.lastEvaluatedJavascript)
    }

    // 3. Go back

    @Test
    fun goesBack() {
        // Traces four presses. A callback value of "true" makes the activity wait for a bridge
        // answer. Handled true keeps the section, and handled false falls back to the section
        // shown before, here home. A value of "false" uses WebView history when there is some. An
        // unanswered wait on home with no history ends with the task moved to back.
        item("friends").performClick()
        back()
        assertTrue(page.lastEvaluatedJavascript.contains("window.KritAndroid.back()"))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Answer ids count up from 1, one for each press that reached the page.
        answer(1, true)
        assertTrue(item("friends").isSelected)

        back()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        answer(2, false)
        assertTrue(item("home").isSelected)

        page.setCanGoBack(true)
        back()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.goBackInvocations)

        page.setCanGoBack(false)
        back()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Advances the main looper's clock so that work the activity posted with a delay up to 750
        // ms runs.
        ShadowLooper.idleMainLooper(750, MILLISECONDS)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backIgnoresPressesWhileWaitingAndDropsStaleAndLateAnswers() {
        // Selecting friends and then servers gives the activity a previous section to fall back
        // to.
        item("friends").performClick()
        item("servers").performClick()
        back()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // This press comes while an answer is still pending. It is ignored and takes no id, so the
        // next real press gets id 2.
        back()
        ShadowLooper.idleMainLooper(750, MILLISECONDS)
        assertTrue(item("friends").isSelected)
        // Arrives after the wait timed out and fell back to friends, so it changes nothing.
        answer(1, false)

        back()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // A stale id is dropped. Only the answer for the current id 2 counts, and because it is
        // handled, nothing moves.
        answer(1, false)
        answer(2, true)
        ShadowLooper.idleMainLooper(750, MILLISECONDS)
        assertTrue(item("friends").isSelected)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }

    // 4. Open links

    @Test
    fun opensLinks() {
        // Addresses on the app's own hosts over https stay in the WebView. Other web hosts, plain
        // http on the app host and other schemes each go out as a browsable VIEW intent that
        // carries the URL unchanged.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://voice.weldario.gg/channels")))
        assertNull(started())
        for (url in listOf("https://example.com/", "http://voice.weldario.gg/", "mailto:a@b.c", "tel:1", "sms:1", "geo:0,0", "market://details?id=x")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val intent = started()!!
            assertEquals(url, intent.dataString)
            assertTrue(intent.action == Intent.ACTION_VIEW && intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // An intent: URL is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://voice.weldario.gg/")))
        assertNull(started())

        // With no app able to take the link, the start failure is expected to end in a toast and
        // not in an exception out of the client.
        noAppCanStart()
        client.shouldOverrideUrlLoading(web, request("mailto:a@b.c"))
        assertEquals("No app can open this link.", toast)
    }

    @Test
    fun takesOnlyTheAppsHosts() {
        // Only the bare domain and its subdomains pass. A longer name ending in the same letters,
        // the domain used as a prefix, and null are all rejected.
        assertTrue(MainActivity.isKritHost("weldario.gg") && MainActivity.isKritHost("voice.weldario.gg"))
        assertFalse(MainActivity.isKritHost("xweldario.gg") || MainActivity.isKritHost("weldario.gg.example.com"))
        assertFalse(MainActivity.isKritHost(null))
    }

    // 5. Recover from offline

    @Test
    fun recoversFromOffline() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A subresource error leaves the overlay hidden. Only a main-frame failure shows it and
        // hides the progress bar. Tapping the overlay hides it and reloads once.
        client.onReceivedError(web, request("https://voice.weldario.gg/app.js", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(web, request(MainActivity.HOME), error)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, progress.visibility)
        offline.performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, page.reloadInvocations)
    }

    // 6. Talk in voice rooms

    @Test
    fun grantsMicrophoneOnlyToVoiceRooms() {
        // With RECORD_AUDIO already granted, only the audio capture resource is granted, even when
        // video is asked for too. Another origin, plain http on the app host, and a video-only
        // request are each denied.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(mic)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), mic.granted)
        for (other in listOf(Mic("https://example.com", RESOURCE_AUDIO_CAPTURE), Mic("http://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE), Mic("https://voice.weldario.gg", RESOURCE_VIDEO_CAPTURE))) {
            chrome.onPermissionRequest(other)
            assertTrue(other.denied)
        }
    }

    @Test
    fun asksSystemForMicrophone() {
        val mic = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE)
        // Without a prior grant, the activity launches the system request and grants the page once
        // a granted result comes back.
        chrome.onPermissionRequest(mic)
        answerPermission(true)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), mic.granted)
    }

    @Test
    fun explainsBeforeAskingDeniesOlderRequestSystemDenialAndDismissal() {
        // With a rationale due, the activity explains before asking. A second request while one is
        // pending denies the older one.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val older = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE)
        val mic = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(older)
        chrome.onPermissionRequest(mic)
        assertTrue(older.denied)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialog button clicks are delivered through the main looper, so it is idled before the
        // started request is read.
        ShadowLooper.idleMainLooper()
        // A system denial denies the page and shows a toast. Cancelling the dialog for a later
        // request denies that request too.
        answerPermission(false)
        assertTrue(mic.denied)
        assertEquals("Microphone permission is needed to talk in voice rooms.", toast)
        val dismissed = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(dismissed)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(dismissed.denied)
    }

    // 7. Upload files

    @Test
    fun uploadsFiles() {
        // Installed first, so that a picker result passed through FileChooserParams.parseResult
        // resolves to the picked URI.
        parseFileChooserResultsLikeWebView()
        // earlier starts non-null, so the later assertion proves the first chooser was answered
        // with null when the second one replaced it.
        var earlier: Array<Uri>? = arrayOf()
        var picked: Array<Uri>? = null
        chrome.onShowFileChooser(web, { earlier = it }, Files())
        assertTrue(chrome.onShowFileChooser(web, { picked = it }, Files()))
        assertNull(earlier)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE))
        val file = Uri.parse("content://documents/photo.png")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // With no picker app available, opening the chooser reports false.
        noAppCanStart()
        assertFalse(chrome.onShowFileChooser(web, {}, Files()))
    }

    // 8. Watch fullscreen video

    @Test
    fun watchesFullscreenVideo() {
        val video = View(activity)
        var hidden = 0
        // A custom view is attached to the decor view, and the WebView, the bar and the system
        // bars are hidden.
        chrome.onShowCustomView(video) { hidden++ }
        assertSame(activity.window.decorView, video.parent)
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(systemBarsShown())

        val second = View(activity)
        var secondHidden = false
        // A second view while one is showing is refused: its own hide callback runs and it is
        // never attached.
        chrome.onShowCustomView(second) { secondHidden = true }
        assertTrue(secondHidden)
        assertNull(second.parent)

        // Hiding detaches the first view, calls its callback exactly once and restores the
        // WebView, the bar and the system bars.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(systemBarsShown())
    }

    @Test
    fun backOnlyLeavesFullscreen() {
        val video = View(activity)
        chrome.onShowCustomView(video) {}
        // Back during fullscreen only leaves fullscreen. No script is evaluated, so the page's
        // back handling never runs.
        back()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, web.visibility)
        assertNull(page.lastEvaluatedJavascript)
    }

    // 9. Download files

    private fun download(url: String) = page.downloadListener.onDownloadStart(url, "Agent/1", "attachment; filename=\"${url.substringAfterLast('/')}\"", "application/pdf", 1)

    /**
     * Requests are read by ids 0 to 9. The size check against requestCount fails if any request
     * got an id outside that range.
     */
    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java)).let { manager ->
        (0L..9L).mapNotNull { manager.getRequest(it) }.map { shadowOf(it) }.also { assertEquals(manager.requestCount, it.size) }
    }

    @Test
    fun downloadsFiles() {
        // The app-host download carries the page's user agent and the session cookie set for HOME,
        // while the other host's request gets no Cookie header at all.
        CookieManager.getInstance().setCookie(MainActivity.HOME, "session=1")
        download("https://voice.weldario.gg/files/a.pdf")
        assertEquals("Downloading…", toast)
        download("https://example.com/b.pdf")
        val (ours, theirs) = downloads()
        assertEquals("a.pdf", ours.title)
        assertEquals("application/pdf", ours.mimeType)
        assertTrue(ours.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        assertTrue(ours.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=1") })
        assertFalse(theirs.requestHeaders.any { it.first == "Cookie" })

        // A plain http address is handed to another app instead of being queued, so the count
        // stays at 2.
        download("http://example.com/c.pdf")
        assertEquals("http://example.com/c.pdf", started()!!.dataString)
        assertEquals(2, downloads().size)
    }

    @Test
    fun asksForStorageUpToAndroid9() {
        // SDK_INT is forced to 28 so the storage permission path runs. The download waits for the
        // result, is queued on a grant, and is dropped with a toast on a denial.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        download("https://voice.weldario.gg/files/a.pdf")
        assertTrue(downloads().isEmpty())
        answerPermission(true)
        assertEquals(1, downloads().size)
        download("https://voice.weldario.gg/files/b.pdf")
        answerPermission(false)
        assertEquals(1, downloads().size)
        assertEquals("Storage permission is needed to save this download.", toast)
    }

    @Test
    fun handsDownloadToAnotherAppWhenEnqueueFails() {
        // A manager whose enqueue throws is installed as the download service. The activity is
        // expected to fall back to a VIEW intent for the same URL.
        val failing = object : DownloadManager(activity) {
            override fun enqueue(request: Request): Long = throw IllegalStateException("no storage")
        }
        Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.DOWNLOAD_SERVICE, failing)
        download("https://voice.weldario.gg/files/a.pdf")
        assertEquals("https://voice.weldario.gg/files/a.pdf", started()!!.dataString)
    }

    // 10. Keep its place

    @Test
    fun keepsItsPlace() {
        item("friends").performClick()
        web.loadUrl("https://voice.weldario.gg/channels/1")
        // The new activity reloads the last URL and restores the selected section. Once that page
        // finishes, it tells the page to navigate to that section.
        controller.recreate()
        assertEquals("https://voice.weldario.gg/channels/1", page.lastLoadedUrl)
        assertTrue(item("friends").isSelected)
        client.onPageFinished(web, "https://voice.weldario.gg/channels/1")
        assertEquals("window.KritAndroid && window.KritAndroid.navigate(\"friends\")", page.lastEvaluatedJavascript)
    }

    @Test
    fun pausesResumesAndAnswersPendingCallbacksOnDestroy() {
        val shadow = page
        assertTrue(shadow.wasOnResumeCalled())
        controller.pause()
        assertTrue(shadow.wasOnPauseCalled())
        // files starts non-null, so the null assertion proves that the pending callback ran.
        var files: Array<Uri>? = arrayOf()
        chrome.onShowFileChooser(web, { files = it }, Files())
        val mic = Mic("https://voice.weldario.gg", RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        // Destroying answers pending work: the file chooser callback receives null, the microphone
        // request is denied, and the bridge interface is removed.
        controller.stop().destroy()
        assertNull(files)
        assertTrue(mic.denied)
        assertTrue(shadow.wasDestroyCalled())
        assertNull(shadow.getJavascriptInterface("KritNativeBack"))
    }
}
