package com.zalmenex.party

/**
 * Fills in the session's API base from this activity.
 */
fun TvActivity.openRooms(signedIn: String) =
    Api.openRooms(Session.apiBase(this), signedIn)
