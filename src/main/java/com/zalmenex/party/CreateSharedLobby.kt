/*
 * Creates a lobby through Api.createLobby, using the API base from Session.
 */
package com.zalmenex.party

fun TvActivity.createSharedLobby(token: String, name: String) =
    Api.createLobby(Session.apiBase(this), token, name)
