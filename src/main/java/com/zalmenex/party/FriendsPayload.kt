/*
 * Returns whatever Api.friends gives for the token at Session.apiBase(activity).
 */
package com.zalmenex.party

internal suspend fun friendsPayload(activity: TvActivity, token: String) = Api.friends(Session.apiBase(activity), token)
