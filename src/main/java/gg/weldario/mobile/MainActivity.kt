/*
 * Hosts a web app in a WebView above a native five-tab bar, and connects the page to Android for
 * link routing, microphone access, file picking, fullscreen video and downloads. onCreate builds
 * the view tree, and configureWebView wires up the clients and listeners. The page receives tab
 * changes through a KritAndroid JavaScript object and reports back-press results through the
 * KritNativeBack bridge. Requests waiting on a system prompt are kept in fields until the result
 * callback takes them. Back presses ask the page first, then fall back to tab history, then
 * WebView history, and finally send the task to the background.
 */
package gg.weldario.mobile

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import kotlin.collections.ArrayDeque

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: TextView
    private lateinit var navigation: LinearLayout
    /**
     * Callback for the page's file input. It is answered with null when a newer chooser replaces
     * it or when the activity is destroyed.
     */
    private var fileResult: ValueCallback<Array<Uri>>? = null
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Web audio request held while the Android permission prompt or the rationale dialog is open.
     * A newer request denies the older one before taking its place.
     */
    private var webMicRequest: PermissionRequest? = null
    /**
     * Download held until the storage permission result arrives. Only one is kept, so a later
     * download overwrites an earlier one that is still waiting.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * Key of the tab shown as active. It is restored from saved state, and after every page load
     * it is replayed into the page unless it is "home".
     */
    private var selectedSection = "home"
    /**
     * Stack of previously active tabs. User taps push onto it and the native back fallback pops
     * from it.
     */
    private val sectionHistory = ArrayDeque<String>()

    /**
     * Captures the download listener's arguments so the download can continue after the permission
     * round trip.
     */
    private data class PendingDownload(
        val url: String,
        val userAgent: String,
        val disposition: String,
        val mime: String,
    )

    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileResult
        // The field is cleared before the page is answered, so a chooser opened from inside the
        // callback is not wiped out afterwards.
        fileResult = null
        // parseResult turns the picker's result code and intent into the Uri array the page
        // expects.
        callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }

    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = webMicRequest
        webMicRequest = null
        // Only audio capture is granted, which matches the only resource onPermissionRequest ever
        // holds a request for.
        if (granted) request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        else {
            request?.deny()
            Toast.makeText(this, "Microphone permission is needed to talk in voice rooms.", Toast.LENGTH_LONG).show()
        }
    }

    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val download = pendingDownload
        pendingDownload = null
        // If permission is granted but nothing is pending, nothing happens. A toast is shown only
        // on denial.
        if (granted && download != null) enqueueDownload(download)
        else if (!granted) Toast.makeText(this, "Storage permission is needed to save this download.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedSection = savedInstanceState?.getString("section") ?: "home"

        // System bars stay outside the content area. Fullscreen video turns this off for a while
        // and leaveFullscreen turns it back on.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = getColor(R.color.splashscreen_background)
        window.navigationBarColor = getColor(R.color.splashscreen_background)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // The root FrameLayout stacks three layers: the content column, a 2 dp progress strip
        // along the top, and an offline overlay that covers everything. Later children are drawn
        // above earlier ones.
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF0C0C0C.toInt()) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0C0C0C.toInt())
        }
        webView = WebView(this).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(0xFF69DF91.toInt())
        }
        offline = TextView(this).apply {
            text = "Krit is offline\nTap to try again"
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(0xFFF4F4F1.toInt())
            setBackgroundColor(0xFF0C0C0C.toInt())
            visibility = View.GONE
            // A tap hides the overlay and reloads. onPageStarted hides it too, and a main-frame
            // error shows it again.
            setOnClickListener {
                visibility = View.GONE
                webView.reload()
            }
        }

        navigation = createNavigation()
        // Zero height with weight 1 makes the WebView fill whatever space the 64 dp bar leaves.
        content.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(navigation, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)))
        root.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(2)))
        root.addView(offline, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        configureWebView()
        // The callback is always enabled, so every back press goes through requestWebBack instead
        // of the default behaviour of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requestWebBack()
            }
        })

        // Reopens the saved page URL. If there is none, including when the WebView had no URL to
        // save, HOME is loaded.
        webView.loadUrl(savedInstanceState?.getString("url") ?: HOME)
    }

    private fun configureWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, false)
        }
        // Exposes BackBridge to page scripts as KritNativeBack. The script in requestWebBack calls
        // its complete method.
        webView.addJavascriptInterface(BackBridge(), "KritNativeBack")
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString KritAndroid/1.0"
            setSupportZoom(false)
            builtInZoomControls = false
        }
        WebView.setWebContentsDebuggingEnabled(false)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Only https URLs whose host passes isKritHost stay in the WebView. Every other
                // navigation is cancelled by returning true, whether or not openExternal finds a
                // handler. For example, an http link to the site's own host leaves the app.
                if (uri.scheme == "https" && isKritHost(uri.host)) return false
                openExternal(uri)
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                offline.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
                CookieManager.getInstance().flush()
                // Tags the page's root element so the page can detect that it is running inside
                // this app.
                view.evaluateJavascript("document.documentElement.classList.add('krit-android')", null)
                if (selectedSection != "home") {
                    // JSONObject.quote escapes the key into a JavaScript string literal. The call
                    // is skipped if the page has not defined KritAndroid.
                    view.evaluateJavascript(
                        "window.KritAndroid && window.KritAndroid.navigate(${JSONObject.quote(selectedSection)})",
                        null,
                    )
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the main document shows the offline overlay. Failures of
                // subresources are ignored.
                if (request.isForMainFrame) {
                    progress.visibility = View.GONE
                    offline.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Requests from origins that are not HTTPS, or whose host fails isKritHost, are
                // denied outright.
                if (request.origin.scheme != "https" || !isKritHost(request.origin.host)) {
                    request.deny()
                    return
                }
                // Keeps only audio capture. A request for audio and video is granted audio only,
                // and a request for video alone is denied.
                val wanted = request.resources.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }.toTypedArray()
                if (wanted.isEmpty()) {
                    request.deny()
                    return
                }
                // With the Android permission already held, the grant is immediate. Otherwise the
                // request is held and the system prompt is launched, or a rationale dialog first
                // if Android asks for one.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(wanted)
                } else {
                    webMicRequest?.deny()
                    webMicRequest = request
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Join voice")
                            .setMessage("Krit needs microphone access only while you use voice rooms.")
                            .setNegativeButton("Not now") { _, _ -> webMicRequest?.deny(); webMicRequest = null }
                            .setPositiveButton("Continue") { _, _ -> micPermission.launch(Manifest.permission.RECORD_AUDIO) }
                            .setOnCancelListener { webMicRequest?.deny(); webMicRequest = null }
                            .show()
                    } else {
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // Any earlier chooser still waiting is answered with null before the new callback
                // replaces it.
                fileResult?.onReceiveValue(null)
                fileResult = callback
                return try {
                    filePicker.launch(params.createIntent().apply { addCategory(Intent.CATEGORY_OPENABLE) })
                    true
                } catch (_: Exception) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // dropped rather than answered.
                    fileResult = null
                    false
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is already showing is refused by calling
                // its own hidden callback right away.
                if (fullscreenView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                fullscreenView = view
                fullscreenCallback = callback
                webView.visibility = View.GONE
                navigation.visibility = View.GONE
                (view.parent as? ViewGroup)?.removeView(view)
                (window.decorView as FrameLayout).addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
            }

            override fun onHideCustomView() {
                // Exiting from the page takes the same path as exiting with the back button.
                leaveFullscreen()
            }
        }

        webView.setDownloadListener { url, userAgent, disposition, mime, _ ->
            val uri = Uri.parse(url)
            // Non-https downloads go to openExternal, which drops schemes that are not on its
            // list.
            if (uri.scheme != "https") {
                openExternal(uri)
                return@setDownloadListener
            }
            val request = PendingDownload(url, userAgent, disposition, mime)
            // On Android 9 and lower, writing to the public Downloads folder needs
            // WRITE_EXTERNAL_STORAGE, so the download is held and permission is requested. Newer
            // versions enqueue it at once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingDownload = request
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                enqueueDownload(request)
            }
        }
    }

    /**
     * Reverses onShowCustomView and tells the WebView the custom view is gone. When nothing is in
     * fullscreen, it only shows the views and system bars again.
     */
    private fun leaveFullscreen() {
        fullscreenView?.let { (window.decorView as FrameLayout).removeView(it) }
        fullscreenView = null
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
        webView.visibility = View.VISIBLE
        navigation.visibility = View.VISIBLE
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }

    private fun createNavigation(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(0xFF0C0C0C.toInt())
        // Each tab's TextView stores its key in tag, and updateNavigation compares the tag with
        // selectedSection. contentDescription is the text after the line break, for example
        // "Home".
        listOf("home" to "⌂\nHome", "friends" to "◎\nFriends", "messages" to "✉\nDMs", "servers" to "▦\nServers", "voice" to "◖\nVoice").forEach { (key, label) ->
            addView(TextView(this@MainActivity).apply {
                text = label
                gravity = Gravity.CENTER
                textSize = 12f
                contentDescription = label.substringAfter('\n')
                isClickable = true
                isFocusable = true
                setPadding(dp(2), dp(3), dp(2), dp(3))
                tag = key
                setOnClickListener { navigate(key, true) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        // Posted to run later because the navigation field is assigned only after this builder
        // returns. A direct call would touch an uninitialized lateinit.
        post { updateNavigation() }
    }

    private fun navigate(section: String, remember: Boolean) {
        // Unknown keys are ignored, so the page can never select a tab the bar does not have.
        if (section !in setOf("home", "friends", "messages", "servers", "voice")) return
        // The previous tab is pushed only when the tab actually changes. Tapping Friends from Home
        // pushes "home". Tapping Friends again pushes nothing but still tells the page to
        // navigate.
        if (remember && section != selectedSection) sectionHistory.addLast(selectedSection)
        selectedSection = section
        updateNavigation()
        webView.evaluateJavascript("window.KritAndroid && window.KritAndroid.navigate(${JSONObject.quote(section)})", null)
    }

    private fun updateNavigation() {
        for (i in 0 until navigation.childCount) {
            val item = navigation.getChildAt(i) as TextView
            val active = item.tag == selectedSection
            item.setTextColor(if (active) 0xFF69DF91.toInt() else 0xFF999B99.toInt())
            item.setBackgroundColor(if (active) 0xFF191919.toInt() else 0xFF0C0C0C.toInt())
            item.isSelected = active
        }
    }

    /**
     * Converts dp to pixels, rounding down. For example, 64 dp at density 2.75 gives 176 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Each back request gets a new id, so a late answer from an earlier request is ignored. The
     * pending flag drops presses that arrive while a request is still unanswered.
     */
    private var backRequestId = 0
    private var backRequestPending = false

    // Lets the page handle back first; if it doesn't answer in time, native back handling runs.
    private fun requestWebBack() {
        // Fullscreen video is closed first, without asking the page.
        if (fullscreenView != null) {
            leaveFullscreen()
            return
        }
        if (backRequestPending) return
        val id = ++backRequestId
        backRequestPending = true
        // The script returns true at once if the page defines a back function that does not throw.
        // The function's later result, or false if its promise rejects, is sent to
        // KritNativeBack.complete with this request's id.
        val script = """
      (() => {
        if (!window.KritAndroid || typeof window.KritAndroid.back !== 'function') return false;
        try {
          Promise.resolve(window.KritAndroid.back()).then(
            value => window.KritNativeBack.complete($id, Boolean(value)),
            () => window.KritNativeBack.complete($id, false)
          );
          return true;
        } catch (_) { return false; }
      })()
    """.trimIndent()
        // The script's result arrives as JSON text, so only the literal "true" counts. Anything
        // else triggers the fallback at once. Otherwise a 750 ms timer forces the fallback, and
        // whichever of the timer or the page's answer comes first wins, because the later one
        // finds nothing pending.
        webView.evaluateJavascript(script) { supported ->
            if (supported != "true") completeWebBack(id, false)
            else webView.postDelayed({ completeWebBack(id, false) }, 750)
        }
    }

    private fun completeWebBack(id: Int, handled: Boolean) {
        // Ignores answers that are stale, duplicated or unexpected, since only the current pending
        // id is accepted.
        if (!backRequestPending || id != backRequestId) return
        backRequestPending = false
        if (handled) return
        // Fallback order is tab history, then WebView history, then sending the task to the
        // background instead of finishing the activity.
        if (sectionHistory.isNotEmpty()) navigate(sectionHistory.removeLast(), false)
        else if (webView.canGoBack()) webView.goBack()
        else moveTaskToBack(true)
    }

    private inner class BackBridge {
        @JavascriptInterface
        fun complete(id: Int, handled: Boolean) {
            // Methods exposed to JavaScript run on a WebView thread, so the work is moved to the
            // UI thread, where all back state is read and written.
            runOnUiThread { completeWebBack(id, handled) }
        }
    }

    private fun openExternal(uri: Uri): Boolean {
        // Returns false only for schemes outside this list. It returns true even when no app can
        // open the link, in which case a toast is shown.
        if (uri.scheme !in setOf("http", "https", "mailto", "tel", "sms", "geo", "market")) return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun enqueueDownload(pending: PendingDownload) {
        val uri = Uri.parse(pending.url)
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type,
        // and is also used as the notification title.
        val name = URLUtil.guessFileName(pending.url, pending.disposition, pending.mime)
        val request = DownloadManager.Request(uri).apply {
            // WebView cookies are attached only for hosts that pass isKritHost, so the download
            // manager can make signed-in requests there.
            if (isKritHost(uri.host)) CookieManager.getInstance().getCookie(pending.url)?.let { addRequestHeader("Cookie", it) }
            addRequestHeader("User-Agent", pending.userAgent)
            setMimeType(pending.mime)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setTitle(name)
            setAllowedOverMetered(true)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        }
        try {
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // If enqueueing throws, the URL is handed to an outside app instead.
            openExternal(uri)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // webView.url may be null. onCreate then falls back to HOME.
        outState.putString("url", webView.url)
        outState.putString("section", selectedSection)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Cookies are written to storage before the app may be stopped.
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // Answers the outstanding chooser and microphone requests and removes the bridge before
        // the WebView is destroyed.
        fileResult?.onReceiveValue(null)
        fileResult = null
        webMicRequest?.deny()
        webMicRequest = null
        pendingDownload = null
        webView.removeJavascriptInterface("KritNativeBack")
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val HOME = "https://voice.weldario.gg/"
        /**
         * Accepts the exact domain or any subdomain. A host that only ends with the same letters
         * without the leading dot is rejected, and so is a null host.
         */
        fun isKritHost(host: String?): Boolean = host == "weldario.gg" || host?.endsWith(".weldario.gg") == true
    }
}
