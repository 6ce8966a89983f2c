/*
 * Signs in with the typed username and password, saves the returned token, id and display name,
 * shows that name and opens home; any exception puts its message in status instead.
 */
package com.zalmenex.party

import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signIn(activity: TvActivity, status: TextView, username: EditText, password: EditText) {
    try {
        val out = withContext(Dispatchers.IO) {
            // Only the username is trimmed; the password is sent exactly as typed.
            Api.login(Session.apiBase(activity), username.text.toString().trim(), password.text.toString())
        }
        val user = out.getJSONObject("user")
        Session.saveLogin(activity, Session.apiBase(activity), out.getString("token"), user.getString("id"), user.getString("displayName"))
        activity.findViewById<TextView>(R.id.navAccount).text = user.getString("displayName")
        activity.open("home")
    } catch (e: Exception) {
        status.text = e.message
    }
}
