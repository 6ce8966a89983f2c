package com.zalmenex.party

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendFriendRequest(activity: TvActivity, token: String, username: String) {
    // A failed friend request shows the server's error once the page is redrawn.
    val sent = runCatching {
        withContext(Dispatchers.IO) { Api.requestFriend(Session.apiBase(activity), token, username) }
    }
    // Re-render only if the friends section is still the current one.
    if (activity.section == "friends") activity.render()
    sent.onFailure { Toast.makeText(activity, it.message ?: "Couldn't send the friend request.", Toast.LENGTH_LONG).show() }
}
