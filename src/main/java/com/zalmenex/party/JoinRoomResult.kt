/*
 * Asks the session's API base to join a party with clean and token, returning the server's JSON
 * reply.
 */
package com.zalmenex.party

import org.json.JSONObject

internal class JoinRoomResult(private val activity: TvActivity, private val token: String, private val clean: String) {
    suspend operator fun invoke(): JSONObject = Api.joinParty(Session.apiBase(activity), token, clean)
}
