package com.zalmenex.party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFriendsPage(activity: TvActivity, token: String, username: String) {
    // A failed friend request is ignored, with no error shown.
    runCatching {
        withContext(Dispatchers.IO) { Api.requestFriend(Session.apiBase(activity), token, username) }
    }
    // Re-render only if the friends section is still the current one.
    if (activity.section == "friends") activity.render()
}
