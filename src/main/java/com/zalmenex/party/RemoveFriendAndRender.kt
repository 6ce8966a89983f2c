/*
 * Removes a friend through Api on the IO dispatcher, then redraws the friends section if it is
 * showing.
 */
package com.zalmenex.party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun TvActivity.removeFriendAndRender(token: String, item: JSONObject) {
    // getString throws when friendshipId is missing, so no redraw happens.
    withContext(Dispatchers.IO) { Api.removeFriend(Session.apiBase(this@removeFriendAndRender), token, item.getString("friendshipId")) }
    if (section == "friends") render()
}
