/*
 * Fetches the friends list as JSON from the session's API base using token.
 */
package com.zalmenex.party

import org.json.JSONObject

internal class InviteFriendsPayload(private val activity: TvActivity, private val token: String) {
    suspend operator fun invoke(): JSONObject = Api.friends(Session.apiBase(activity), token)
}
