/*
 * Calls Api.deleteRoom for code and token at Session.apiBase(activity).
 */
package com.zalmenex.party

internal suspend fun deleteRoomRequest(activity: TvActivity, token: String, code: String) {
    Api.deleteRoom(Session.apiBase(activity), token, code)
}
