/*
 * Accepts a play invite by its id, then joins the room named in the reply.
 */
package com.zalmenex.party

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RenderFriendsInviteJoin(private val activity: TvActivity, private val token: String, private val invite: JSONObject) {
    suspend operator fun invoke() {
        // The network call runs on the IO dispatcher, and joinRoom then runs back on the caller's
        // context.
        val response = withContext(Dispatchers.IO) { Api.acceptPlayInvite(Session.apiBase(activity), token, invite.getString("id")) }
        // A missing or blank roomCode skips the join.
        response.optString("roomCode").takeIf { it.isNotBlank() }?.let { activity.joinRoom(it) }
    }
}
