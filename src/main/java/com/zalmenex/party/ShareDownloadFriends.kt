/*
 * Loads the user's friends from the saved server and returns the friends array or null.
 */
package com.zalmenex.party

import org.json.JSONArray

internal suspend fun PlayerActivity.shareDownloadFriends(token: String): JSONArray? =
    Api.friends(Session.apiBase(this@shareDownloadFriends), token).optJSONArray("friends")
