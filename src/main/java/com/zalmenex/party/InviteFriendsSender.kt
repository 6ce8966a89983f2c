package com.zalmenex.party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class InviteFriendsSender(private val activity: TvActivity, private val token: String, private val user: JSONObject, private val code: String) {
    suspend operator fun invoke() {
        // A failed request is ignored; the shared section is refreshed either way.
        runCatching { withContext(Dispatchers.IO) { Api.requestPlay(Session.apiBase(activity), token, user.getString("id"), code) } }
        // Redraws only while the shared section is showing; any other section is left untouched.
        if (activity.section == "shared") activity.render()
    }
}
