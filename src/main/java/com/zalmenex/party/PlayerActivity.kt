package com.zalmenex.party

import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** Plays a downloaded file (extras of LibraryShare.playerIntent) with subtitles, sharing and, in a room, the call. */
class PlayerActivity : AppCompatActivity() {
    data class RemoteSubtitle(val url: String, val language: String, val downloads: Int)

    private lateinit var video: VideoView
    private lateinit var status: TextView
    private lateinit var caption: TextView
    private lateinit var controls: LinearLayout
    private lateinit var voice: VoiceSession
    private var player: MediaPlayer? = null
    private var subtitle: File? = null
    private var camera = false
    private var polling: Job? = null
    private var room = ""
    private val file by lazy { File(intent.getStringExtra("path").orEmpty()) }
    private val title by lazy { intent.getStringExtra("title").orEmpty() }
    private val movieId by lazy { intent.getStringExtra("movie").orEmpty() }
    private val importer = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) save { importSubtitleSaved(uri, file) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        room = intent.getStringExtra("room").orEmpty()
        video = VideoView(this)
        status = TextView(this).apply { setTextColor(Color.WHITE) }
        caption = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 22f
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
        }
        controls = LinearLayout(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(caption, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 48 })
            addView(LinearLayout(this@PlayerActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 24, 0)
                addView(controls)
                addView(status)
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        })
        voice = VoiceSession(this) { status.text = it }
        drawControls()
        video.setMediaController(MediaController(this))
        video.setOnPreparedListener { mp ->
            player = mp
            PlayHistory.recent(this).firstOrNull { it.id == movieId }
                ?.takeIf { ContinueWatching.resumable(it) }
                ?.let { video.seekTo(it.positionMs.toInt()) }
            subtitle?.let(::showSubtitle)
            video.start()
        }
        video.setOnErrorListener { _, _, _ ->
            status.text = "This file can't be played."
            true
        }
        video.setVideoPath(file.absolutePath)
    }

    override fun onPause() {
        if (video.duration > 0) {
            PlayHistory.record(this, movieId, title, video.currentPosition.toLong(), video.duration.toLong())
        }
        super.onPause()
    }

    override fun onDestroy() {
        voice.release()
        super.onDestroy()
    }

    fun remoteSubtitles() = SubtitleSearch.search(movieId, title).map { RemoteSubtitle(it.url, it.language, it.downloads) }

    fun httpBytes(url: String) = SubtitleSearch.get(url)

    fun unpackSubtitle(bytes: ByteArray) = SubtitleSearch.unpack(bytes)

    /** Writes a subtitle beside the video, named after it. */
    fun writeSubtitle(video: File, name: String, bytes: ByteArray) = SubtitleSearch.importFile(bytes, name, video)

    /** "English" gives "en"; a language Java doesn't know gives "und". */
    fun languageCode(language: String) = Locale.getISOLanguages()
        .firstOrNull { Locale(it).getDisplayLanguage(Locale.ENGLISH).equals(language, ignoreCase = true) } ?: "und"

    fun displayName(uri: Uri): String? = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }

    private fun drawControls() {
        controls.removeAllViews()
        controls.addView(control(R.drawable.ic_watch_back, "Back") { finish() })
        controls.addView(control(R.drawable.ic_watch_subtitles, "Subtitles") { subtitles() })
        controls.addView(control(R.drawable.ic_watch_share, "Share") { share() })
        if (room.isBlank()) return
        controls.addView(control(R.drawable.ic_watch_voice, "Voice") {
            if (voice.running()) voice.stop() else voice.start(room)
            poll()
        })
        controls.addView(control(R.drawable.ic_watch_video, "Video") {
            camera = !camera
            if (camera) voice.camera(room) else voice.hideCamera()
            poll()
        })
    }

    private fun control(icon: Int, word: String, click: () -> Unit) = Button(this).apply {
        text = word
        isAllCaps = false
        setTextColor(getColor(R.color.button_text))
        setBackgroundResource(R.drawable.bg_button_ghost)
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        compoundDrawablePadding = 12
        setOnClickListener { click() }
    }

    // While the call runs, the others' messages are fetched once a second and handed to the page.
    private fun poll() {
        if (polling?.isActive == true) return
        val token = Session.token(this) ?: return
        polling = lifecycleScope.launch {
            while (true) {
                if (voice.running()) runCatching {
                    withContext(Dispatchers.IO) { Api.voiceMessages(Session.apiBase(this@PlayerActivity), token, room) }
                }.onSuccess { reply ->
                    val messages = reply.optJSONArray("messages")
                    for (index in 0 until (messages?.length() ?: 0)) voice.signal(messages!!.get(index).toString())
                }
                delay(1_000)
            }
        }
    }

    private fun subtitles() {
        val beside = file.parentFile?.listFiles { it: File -> it.extension.lowercase() in setOf("srt", "vtt", "ass", "ssa") }
            .orEmpty().sortedWith(SubtitleFileNameComparator())
        val actions = listOf("Search online", "Import a file") + if (subtitle != null) listOf("Earlier (0.5 s)", "Later (0.5 s)") else emptyList()
        AlertDialog.Builder(this)
            .setTitle("Subtitles")
            .setItems((beside.map { it.name } + actions).toTypedArray()) { _, which ->
                when (which - beside.size) {
                    in Int.MIN_VALUE..-1 -> showSubtitle(beside[which])
                    0 -> searchOnline()
                    1 -> importer.launch(arrayOf("*/*"))
                    else -> subtitle?.let { chosen ->
                        SubtitleSearch.shift(chosen, if (which - beside.size == 2) -500L else 500L)
                        showSubtitle(chosen)
                    }
                }
            }
            .show()
    }

    private fun searchOnline() = lifecycleScope.launch {
        status.text = "Searching subtitles…"
        val hits = try {
            withContext(Dispatchers.IO) { searchSubtitlesFound() }
        } catch (e: Exception) {
            status.text = e.message ?: "Subtitle search failed."
            return@launch
        }
        if (hits.isEmpty()) {
            status.text = "No subtitles found for $title."
            return@launch
        }
        status.text = ""
        // Languages stay in the order found (English first); each one's most downloaded first.
        val sorted = hits.groupBy { it.language }.values.flatMap { it.sortedWith(GroupRemoteDownloadsComparator()) }
        AlertDialog.Builder(this@PlayerActivity)
            .setTitle("Subtitles online")
            .setItems(sorted.map { "${it.language} · ${it.downloads} downloads" }.toTypedArray()) { _, which ->
                save { downloadSubtitleSaved(sorted[which], file) }
            }
            .show()
    }

    private fun save(write: suspend () -> File) = lifecycleScope.launch {
        try {
            showSubtitle(withContext(Dispatchers.IO) { write() })
        } catch (e: Exception) {
            status.text = e.message ?: "That subtitle could not be saved."
        }
    }

    // Shown over the video as the player's timed text.
    private fun showSubtitle(chosen: File) {
        subtitle = chosen
        status.text = "Subtitles: ${chosen.name}"
        caption.text = ""
        val mp = player ?: return
        runCatching {
            mp.addTimedTextSource(chosen.absolutePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP)
            mp.selectTrack(mp.trackInfo.indexOfLast { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT })
            mp.setOnTimedTextListener { _, text -> caption.text = text?.text.orEmpty() }
        }
    }

    private fun share() {
        val token = Session.token(this) ?: return
        lifecycleScope.launch {
            val friends = try {
                withContext(Dispatchers.IO) { shareDownloadFriends(token) }.objects()
            } catch (e: Exception) {
                status.text = e.message
                return@launch
            }
            if (friends.isEmpty()) {
                status.text = "Add a friend first."
                return@launch
            }
            AlertDialog.Builder(this@PlayerActivity)
                .setTitle("Share Play with")
                .setItems(friends.map { it.optString("displayName") }.toTypedArray()) { _, which -> invite(token, friends[which]) }
                .show()
        }
    }

    // A room for this file, and the friend invited to it; the player is then in that room.
    private fun invite(token: String, friend: JSONObject) = lifecycleScope.launch {
        val base = Session.apiBase(this@PlayerActivity)
        try {
            room = withContext(Dispatchers.IO) {
                val hash = intent.getStringExtra("hash").orEmpty()
                val code = Api.createLibraryRoom(base, token, hash, title, intent.getStringExtra("quality").orEmpty()).optString("code")
                Api.requestPlay(base, token, friend.getString("id"), code)
                code
            }
            status.text = "Asked ${friend.optString("displayName")} to Share Play."
            drawControls()
        } catch (e: Exception) {
            status.text = e.message
        }
    }
}
