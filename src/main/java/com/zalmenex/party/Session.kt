/*
 * Stores the server address and login in private preferences. saveLogin writes them, the getters
 * read them back, and clear removes the login but keeps the address.
 */
package com.zalmenex.party

import android.content.Context
import android.content.SharedPreferences

object Session {
    /**
     * apiBase returns this whenever no address has been saved.
     */
    const val DEFAULT_API = "http://203.0.113.10:3021/api/v1"
    private const val PREFS = "rivu-party"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun apiBase(context: Context): String =
        prefs(context).getString("api", DEFAULT_API) ?: DEFAULT_API

    fun token(context: Context): String? = prefs(context).getString("token", null)
    fun userId(context: Context): String? = prefs(context).getString("userId", null)
    fun displayName(context: Context): String? = prefs(context).getString("displayName", null)

    fun saveLogin(context: Context, apiBase: String, token: String, userId: String, displayName: String) {
        // Whitespace and trailing slashes are stripped before the address is saved.
        prefs(context).edit()
            .putString("api", apiBase.trim().trimEnd('/'))
            .putString("token", token)
            .putString("userId", userId)
            .putString("displayName", displayName)
            .apply()
    }

    // Drops the login but keeps the chosen server address.
    fun clear(context: Context) {
        val api = apiBase(context)
        // The editor applies clear before the put, so the saved address survives.
        prefs(context).edit().clear().putString("api", api).apply()
    }
}
