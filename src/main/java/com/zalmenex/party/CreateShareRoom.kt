/*
 * Creates a library room through Api from a download job's hash, title and quality.
 */
package com.zalmenex.party

import org.json.JSONObject

fun TvActivity.createShareRoom(token: String, job: DownloadJob): JSONObject {
    return Api.createLibraryRoom(Session.apiBase(this), token, job.hash, job.title, job.quality)
}
