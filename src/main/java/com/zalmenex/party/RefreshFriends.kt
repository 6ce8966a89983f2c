/*
 * Runs requestFriends on the IO dispatcher, then re-renders only while the friends section is
 * showing.
 */
package com.zalmenex.party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun TvActivity.refreshFriends(token: String, data: JSONObject) {
    withContext(Dispatchers.IO) { requestFriends(token, data) }
    if (section == "friends") render()
}
