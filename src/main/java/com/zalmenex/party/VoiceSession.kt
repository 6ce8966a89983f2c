/*
 * Runs a room's voice or video call in a page served from the app's assets, loaded into a WebView
 * laid over the activity's content. start and camera check runtime permissions; openMic then
 * creates the WebView once. When the page has loaded, join fetches ICE servers on a background
 * thread and calls the page's rivuVoice script. Incoming signaling goes through signal, and the
 * page sends outgoing signaling through the Voice bridge to Api.sendVoice. wantStart and pageReady
 * decide whether scripts run now or wait; stop keeps the loaded page, while release destroys it.
 */
package com.zalmenex.party

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader

import org.json.JSONObject

// Runs the room's voice/video call inside one WebView overlay.
class VoiceSession(private val activity: ComponentActivity, private val onStatus: (String) -> Unit) {
    /**
     * Created by ensureWeb and kept across stop(); only release() destroys it and sets it back to
     * null.
     */
    private var webView: WebView? = null
    private var code: String? = null
    /**
     * Set by onPageFinished and reset only by release; until then signals are queued and join
     * waits.
     */
    private var pageReady = false
    /**
     * Set by openMic and cleared by stop and release; join's UI callback and signal both check it,
     * so a stop during the ICE lookup prevents rivuVoice.start.
     */
    private var wantStart = false
    /**
     * Sticky: start ORs in its argument, so start(code) after start(code, true) keeps video until
     * stop or hideCamera clears it.
     */
    private var withVideo = false
    /**
     * Payloads that arrive before the page has loaded, flushed in arrival order by onPageFinished.
     */
    private val queued = mutableListOf<String>()

    // Voice starts only once the microphone, and the camera when video is
    // wanted, have been granted.
    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Reads the actual grant state rather than the callback's map, so permissions granted
        // earlier also count.
        val audio = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        val camera = !withVideo ||
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        if (audio && camera) openMic() else onStatus(
            if (!audio) "Microphone permission was denied." else "Camera permission was denied.",
        )
    }

    /**
     * Reports that a call is wanted, not that it is connected: it is true as soon as openMic
     * passes the user check.
     */
    fun running() = wantStart

    fun start(roomCode: String, video: Boolean = false) {
        code = roomCode
        withVideo = withVideo || video
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) needed += Manifest.permission.RECORD_AUDIO
        if (withVideo && ContextCompat.checkSelfPermission(
                activity, Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) needed += Manifest.permission.CAMERA
        // With nothing to ask for, no dialog is shown and the call opens at once.
        if (needed.isEmpty()) {
            openMic()
        } else {
            permission.launch(needed.toTypedArray())
        }
    }

    fun camera(roomCode: String) {
        code = roomCode
        withVideo = true
        // Without camera permission, start requests it, plus the microphone if that is missing
        // too.
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED) {
            start(roomCode, true)
        } else if (wantStart && pageReady) {
            webView?.evaluateJavascript("rivuVoice.camera(true)", null)
        } else {
            start(roomCode, true)
        }
    }

    fun hideCamera() {
        // The flag is cleared even when there is no WebView yet.
        withVideo = false
        webView?.evaluateJavascript("rivuVoice.camera(false)", null)
    }

    // Passes relayed signaling messages to the page, queueing them until it has loaded.
    fun signal(payload: String) {
        // Messages that arrive while no call is wanted are dropped, not queued.
        if (!wantStart) return
        val view = webView
        if (view != null && pageReady) {
            view.evaluateJavascript(receiveScript(payload), null)
        } else {
            queued += payload
        }
    }

    // Hands the payload to the page as a string literal that the page parses as JSON.
    private fun receiveScript(payload: String) =
        "rivuVoice.receive(JSON.parse(${JSONObject.quote(payload)}))"

    fun stop() {
        // The WebView and its page stay loaded, so a later start can join without reloading; the
        // overlay shrinks back to 1x1.
        wantStart = false
        withVideo = false
        queued.clear()
        webView?.evaluateJavascript("rivuVoice.stop()", null)
        resize(false)
        onStatus("")
    }

    fun release() {
        // After this, openMic builds a new WebView and page.
        wantStart = false
        webView?.destroy()
        webView = null
        pageReady = false
    }

    private fun openMic() {
        // Without a signed-in user nothing starts and no status is reported.
        if (Session.userId(activity) == null) return
        wantStart = true
        ensureWeb()
        // If the page is still loading, onPageFinished calls join instead.
        if (pageReady) join()
    }

    private fun join() {
        val self = Session.userId(activity) ?: return
        val token = Session.token(activity)
        val base = Session.apiBase(activity)
        // Read on the UI thread before the worker starts, so the worker uses the value from that
        // moment.
        val video = withVideo
        Thread {
            // Without a token, or when the lookup fails, no ICE servers are passed.
            val servers = token?.let {
                // Any exception from the lookup also yields "[]", so the call still starts.
                runCatching { Api.iceServers(base, it) }.getOrDefault("[]")
            } ?: "[]"
            activity.runOnUiThread {
                if (wantStart) {
                    // Both optional calls are appended to one script, so they run in a single
                    // evaluation.
                    val camera = if (video) " rivuVoice.camera(true);" else ""
                    webView?.evaluateJavascript(
                        "rivuVoice.start(${JSONObject.quote(self)}, " +
                            "$servers); rivuVoice.mic(true);$camera",
                        null,
                    )
                }
            }
        }.start()
    }

    private fun ensureWeb() {
        if (webView != null) return
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(activity))
            .build()
        // Starts as a transparent 1x1 overlay; resize() enlarges it for video.
        val view = WebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(1, 1)
            elevation = 24f
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page start media playback without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(Bridge(), "Voice")
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Grants every resource the page asks for; the app's runtime permissions were
                    // already checked before openMic.
                    activity.runOnUiThread { request.grant(request.resources) }
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest,
                ): WebResourceResponse? = assets.shouldInterceptRequest(request.url)

                override fun onPageFinished(view: WebView, url: String) {
                    pageReady = true
                    if (wantStart) join()
                    // Copies the queue and clears it before evaluating, so the loop works on a
                    // fixed list.
                    val buffered = queued.toList()
                    queued.clear()
                    buffered.forEach {
                        view.evaluateJavascript(receiveScript(it), null)
                    }
                }
            }
        }
        activity.findViewById<FrameLayout>(android.R.id.content).addView(view)
        view.loadUrl("https://appassets.androidplatform.net/assets/voice.html")
        webView = view
    }

    private fun resize(video: Boolean) {
        val view = webView ?: return
        val density = activity.resources.displayMetrics.density
        // With density 2.0 the video box is 336x448 px, 144 px from the top and 32 px from the
        // end, with 36 px corner radius.
        view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
            if (video) {
                width = (168 * density).toInt()
                height = (224 * density).toInt()
                gravity = Gravity.TOP or Gravity.END
                topMargin = (72 * density).toInt()
                marginEnd = (16 * density).toInt()
                view.clipToOutline = true
                view.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, outline: Outline) {
                        outline.setRoundRect(0, 0, v.width, v.height, 18 * density)
                    }
                }
            } else {
                // Returns to the 1x1 top-start footprint the view had when it was created.
                width = 1
                height = 1
                gravity = Gravity.TOP or Gravity.START
                topMargin = 0
                marginEnd = 0
                view.clipToOutline = false
            }
        }
    }

    /**
     * The WebView calls these methods off the UI thread, so any UI work is posted with
     * runOnUiThread.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun send(body: String) {
            // Without a room code or a token, the message is dropped silently.
            val room = code ?: return
            val token = Session.token(activity) ?: return
            val base = Session.apiBase(activity)
            Thread {
                // Only failures are reported, through onStatus on the UI thread; a successful send
                // reports nothing.
                runCatching { Api.sendVoice(base, token, room, body) }
                    .onFailure { error -> activity.runOnUiThread { onStatus(error.message ?: "Voice failed") } }
            }.start()
        }

        @JavascriptInterface
        fun status(text: String) = activity.runOnUiThread {
            // Blank text is ignored, so the page cannot clear the status; only stop clears it.
            if (text.isNotBlank()) onStatus(text)
        }

        @JavascriptInterface
        fun layout(mode: String) = activity.runOnUiThread {
            // Any mode other than "video" shrinks the overlay.
            resize(mode == "video")
        }

        /**
         * State reports from the page are accepted and ignored.
         */
        @JavascriptInterface
        fun state(json: String) = Unit
    }
}
