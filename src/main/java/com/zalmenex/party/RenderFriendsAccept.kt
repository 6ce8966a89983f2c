/*
 * Accepts a friend request by its id. Errors from the call reach the caller, and getString throws
 * if there is no id.
 */
package com.zalmenex.party

import org.json.JSONObject

internal class RenderFriendsAccept(private val activity: TvActivity, private val token: String, private val request: JSONObject) {
    suspend operator fun invoke() {
        Api.acceptFriend(Session.apiBase(activity), token, request.getString("id"))
    }
}
