/*
 * Sends a play request to userId through Api, passing the code field of roomInfo.
 */
package com.zalmenex.party

import org.json.JSONObject

fun TvActivity.requestSharePlay(token: String, userId: String, roomInfo: JSONObject): JSONObject {
    return Api.requestPlay(Session.apiBase(this), token, userId, roomInfo.optString("code"))
}
