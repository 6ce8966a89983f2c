package com.zalmenex.party

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend
import stubs.Outside
import java.io.File
import java.time.Duration

/** Each test starts the stand-ins, points the app at them, and drives the app from its start, behind the gate. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    lateinit var outside: Outside
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        backend = Backend().start()
        outside = Outside().start()
        app.getSharedPreferences("rivu-party", 0).edit().clear().putString("api", backend.base).commit()
        Downloads.attach(app)
        Downloads.snapshot().keys.forEach(Downloads::remove)
    }

    @After
    fun stopStandIns() {
        backend.stop()
        outside.stop()
    }

    /** The app as its launcher starts it: the access-code gate over the screen. */
    fun start(): TvActivity = Robolectric.buildActivity(TvActivity::class.java).setup().get().also {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** Starts the app and signs in through the sign-in page. */
    fun signedIn(username: String): TvActivity = start().also { tv ->
        tv.open("signin")
        type(tv, "Username", username)
        type(tv, "Password", "$username-pass")
        click(tv, "Sign in")
        waitFor { tv.section == "home" }
    }

    /** Makes two users friends through the backend and returns the second one's token. */
    fun befriend(username: String, friend: String): String {
        val token = Api.login(backend.base, username, "$username-pass").getString("token")
        val other = Api.login(backend.base, friend, "$friend-pass").getString("token")
        val request = Api.requestFriend(backend.base, token, friend).getString("id")
        Api.acceptFriend(backend.base, other, request)
        return other
    }

    /** A download that has finished: its job is done and its file is in place. */
    fun finished(movieId: String, hash: String, title: String = "Done Film"): File {
        val file = File(LibraryFiles.movieDir(app, movieId), "film.mp4").apply { writeBytes(ByteArray(1024 * 1024)) }
        DownloadService.startHash(app, title, hash, "720p", movieId)
        runServices()
        // The engine's last update leaves its download rate on the finished job.
        Downloads.upsert(Downloads.snapshot().getValue(movieId).copy(status = "done", progress = 1f, speedBps = 76_800))
        return file
    }

    /** Hands each intent the app sent to DownloadService to the service, as Android does. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        }
    }

    fun waitFor(what: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (what()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun shows(activity: Activity, text: String) = texts(activity).any { text in it }

    fun view(activity: Activity, text: String): TextView {
        waitFor { texts(activity).any { it.startsWith(text) } }
        val shown = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.text.startsWith(text) && it.isShown }
        return shown.lastOrNull { it.text.toString() == text } ?: shown.last()
    }

    fun click(activity: Activity, text: String) {
        view(activity, text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks an item of a list dialog by its label. */
    fun pick(dialog: android.app.Dialog, label: String) {
        val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as android.app.AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, hint: String, text: String) {
        waitFor { views(activity.window.decorView).any { it is EditText && it.hint == hint } }
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)
    }
}
