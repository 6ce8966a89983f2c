/*
 * Lists open rooms through Api.openRooms, using the API base from Session.
 */
package com.zalmenex.party

fun TvActivity.openRooms(token: String) =
    Api.openRooms(Session.apiBase(this), token)
