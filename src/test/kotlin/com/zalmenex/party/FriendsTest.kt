/*
 * Tests friends and rooms across three users in one TvActivity. switchTo signs out from the
 * account page and signs in as another user, so each step checks what the other side sees. A
 * friend request is sent, accepted and removed. A room is created, a friend is invited, another
 * user joins by code, the owner lets them in, and the room is deleted.
 */
package com.zalmenex.party

import android.app.Dialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FriendsTest : AppTest() {
    /**
     * Waits for home after signing in before opening the page, so the page loads for the new user.
     */
    private fun switchTo(tv: TvActivity, username: String, page: String) {
        tv.open("account")
        click(tv, "Sign out")
        type(tv, "Username", username)
        type(tv, "Password", "$username-pass")
        click(tv, "Sign in")
        waitFor { tv.section == "home" }
        tv.open(page)
    }

    @Test
    fun friendsAreAskedAcceptedAndRemovedOnBothSides() {
        val tv = signedIn("ada")
        tv.open("friends")
        type(tv, "Username", "nobody")
        click(tv, "Add")
        // An unknown username is reported in a toast and nothing is added.
        waitFor { ShadowToast.getTextOfLatestToast() == "There is no user called \"nobody\"." }
        type(tv, "Username", "ben")
        click(tv, "Add")
        // A request that has only been sent does not make ben a friend, so the list still shows
        // none.
        view(tv, "No friends yet.")
        switchTo(tv, "ben", "friends")
        click(tv, "Accept")
        view(tv, "Ada (ada)")
        switchTo(tv, "ada", "friends")
        view(tv, "Ben (ben)")
        click(tv, "Remove")
        view(tv, "No friends yet.")
        switchTo(tv, "ben", "friends")
        view(tv, "No friends yet.")
        assertFalse(shows(tv, "Ada"))
    }

    @Test
    fun roomsAreCreatedInvitedJoinedAskedAndDeleted() {
        befriend("ada", "ben")
        val tv = signedIn("ada")
        tv.open("shared")
        view(tv, "No open rooms.")
        type(tv, "Room name", "Movie night")
        click(tv, "Create")
        // The room code is read from the heading text after its fixed prefix.
        val code = view(tv, "Invite friends to ").text.removePrefix("Invite friends to ").toString()
        view(tv, "Movie night · Ada · $code")
        click(tv, "Ben")
        switchTo(tv, "ben", "friends")
        // The current dialog is noted so the wait below ends only once Join has shown a new one,
        // the offer with "Download first".
        val gate = ShadowDialog.getLatestDialog()
        click(tv, "Join")
        waitFor { ShadowDialog.getLatestDialog() !== gate }
        val offer: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(views(offer.window!!.decorView).any { it is android.widget.TextView && it.text == "Download first" })
        offer.dismiss()
        switchTo(tv, "cleo", "shared")
        // The code is typed in lower case, so joining by code must work regardless of case.
        type(tv, "Room code", code.lowercase())
        click(tv, "Join")
        view(tv, "Asked the owner of $code to let you in.")
        switchTo(tv, "ada", "shared")
        click(tv, "Accept")
        waitFor { !shows(tv, "Cleo asks to join") && shows(tv, "Movie night") }
        // Once the owner has accepted, another join by cleo returns status "joined".
        assertEquals("joined", Api.joinParty(backend.base, Api.login(backend.base, "cleo", "cleo-pass").getString("token"), code).getString("status"))
        click(tv, "Delete")
        view(tv, "No open rooms.")
        switchTo(tv, "ben", "shared")
        view(tv, "No open rooms.")
    }
}
