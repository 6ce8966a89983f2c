package com.zalmenex.party

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates a lobby, remembers its code and opens the invite list for it.
suspend fun TvActivity.createRoomFromSharedPage(token: String, name: String, roomsNote: TextView) {
    val room = runCatching { withContext(Dispatchers.IO) { createSharedLobby(token, name) } }
    room.onSuccess {
        // Set before render so the redraw can already see the new lobby code.
        pendingLobby = it.optString("code")
        inviteFriends(token, it.optString("code"))
        // Redraw only if the shared section is still showing.
        if (section == "shared") render()
    }.onFailure { roomsNote.text = it.message ?: "Couldn't create the room." }
}
