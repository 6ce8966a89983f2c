/*
 * Creates a share room for the download job off the main thread, sends the request, then replaces
 * the picker contents with one result line.
 */
package com.zalmenex.party

import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Opens a room for the download, then invites the chosen user to it.
suspend fun TvActivity.askShareDownload(picker: LinearLayout, name: String, token: String, job: DownloadJob, userId: String) {
    try {
        val room = withContext(Dispatchers.IO) { createShareRoom(token, job) }
        // Waits for the room, since the request is sent for it.
        withContext(Dispatchers.IO) { requestSharePlay(token, userId, room) }
        picker.removeAllViews(); picker.addView(muted("Asked $name to Share Play."))
    } catch (e: Exception) {
        picker.removeAllViews(); picker.addView(muted(e.message ?: "Couldn't send Share Play."))
    }
}
