/*
 * Sends action on userId's request for code via Api.decideJoin at Session.apiBase.
 */
package com.zalmenex.party

internal suspend fun decideJoinRequest(activity: TvActivity, token: String, code: String, userId: String, action: String) {
    Api.decideJoin(Session.apiBase(activity), token, code, userId, action)
}
