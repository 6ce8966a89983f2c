package com.zalmenex.party

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * TV beta gate. Each TV gets a stable device id; the backend (`/beta/check`) is asked whether this
 * device has been activated with an access code. If not, the app is blocked behind a code dialog
 * that calls `/beta/activate`. A successful check or activation is remembered locally.
 */
object BetaAccess {
    private const val PREFS = "rivu-beta"

    /** Run [then] if this TV is beta-activated; otherwise prompt for a code (blocking [then] until one is accepted). */
    fun require(activity: Activity, then: () -> Unit) {
        Thread {
            // The network check runs off the UI thread, and both outcomes go back to it because
            // the dialog and then() touch views.
            if (check(activity)) {
                activity.runOnUiThread { then() }
            } else {
                activity.runOnUiThread { prompt(activity, then) }
            }
        }.start()
    }

    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id is reused, so the id sent to the backend stays the same across launches.
        prefs.getString("deviceId", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val hardware = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A random UUID is used only when ANDROID_ID is missing or blank; it is saved below, so it is created
        // just once.
        val id = "tv-" + (if (hardware.isNullOrBlank()) UUID.randomUUID().toString() else hardware)
        prefs.edit().putString("deviceId", id).apply()
        return id
    }

    private fun check(context: Context): Boolean {
        val did = deviceId(context)
        return try {
            val encoded = URLEncoder.encode(did, "UTF-8")
            // Any 2xx reply counts as activated; the response body is not read.
            request("GET", "${Session.apiBase(context)}/beta/check?deviceId=$encoded", null)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ok", true).apply()
            true
        } catch (e: Exception) {
            // Offline or an unknown error: trust a previous successful unlock so a network blip can't
            // lock out a device that already had access.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("ok", false)
        }
    }

    private fun activate(context: Context, code: String) {
        val body = JSONObject()
            .put("code", code)
            .put("deviceId", deviceId(context))
            .put("platform", "tv")
            .put("deviceLabel", Build.MODEL)
        request("POST", "${Session.apiBase(context)}/beta/activate", body.toString())
        // Reached only when request returned, since it throws on a non-2xx reply.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ok", true).apply()
    }

    private fun prompt(activity: Activity, then: () -> Unit, error: String? = null) {
        val ctx = activity
        val input = EditText(ctx).apply {
            hint = "RIVU-XXXX-XXXX"
            isSingleLine = true
        }
        val status = TextView(ctx).apply {
            text = error ?: "This unlocks this TV only. Code only works once."
            setPadding(0, 18, 0, 0)
        }
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(input)
            addView(status)
        }
        // Not cancelable, so then() runs only after a code is accepted.
        AlertDialog.Builder(ctx)
            .setTitle("Enter your access code")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("Unlock") { _, _ ->
                Thread {
                    try {
                        activate(activity, input.text.toString())
                        activity.runOnUiThread { then() }
                    } catch (e: Exception) {
                        // The error text is the server's "error" field when present, otherwise
                        // request's status fallback.
                        activity.runOnUiThread {
                            // The previous dialog is already dismissed; show the error in the new one.
                            prompt(activity, then, e.message ?: "That code did not work.")
                        }
                    }
                }.start()
            }
            .show()
    }

    /** Minimal JSON-over-HTTP request; throws with the server's error message on a non-2xx response. */
    private fun request(method: String, url: String, body: String?): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        // errorStream can be null on some failures; the text then becomes "".
        val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // A body that is not JSON or has no "error" gives "", which selects the status-code
            // message.
            val message = runCatching { JSONObject(responseText).optString("error") }.getOrDefault("")
            throw Exception(message.ifBlank { "Request failed ($code)" })
        }
        return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
    }
}
