/*
 * Drives the account flows through AppTest's helpers: signing in on the sign-in page, the server's
 * error for bad credentials, signing out, and the access-code gate shown at start. Each test
 * starts a fresh TvActivity, acts on it by visible labels and hints, then checks tv.section,
 * Session values and the text on screen.
 */
package com.zalmenex.party

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {
    @Test
    fun signInLandsHomeWithTheNameAndSignOutKeepsTheServer() {
        // signedIn has already waited for section "home", so the account tab holds the display
        // name "Ada" for user "ada", and clicking that label opens the page with Sign out.
        val tv = signedIn("ada")
        assertEquals("Ada", tv.findViewById<TextView>(R.id.navAccount).text.toString())
        click(tv, "Ada")
        click(tv, "Sign out")
        // Signing out returns to the sign-in page and clears the token but keeps the API base that
        // startStandIns stored as backend.base.
        assertEquals("signin", tv.section)
        assertEquals(null, Session.token(tv))
        assertEquals(backend.base, Session.apiBase(tv))
    }

    @Test
    fun aWrongPasswordOrNoUsernameShowsTheServersError() {
        val tv = start()
        tv.open("signin")
        type(tv, "Username", "ada")
        type(tv, "Password", "nope")
        click(tv, "Sign in")
        waitFor { shows(tv, "Wrong username or password.") }
        // A username of only spaces must also keep the app on the sign-in page with the same
        // message shown.
        type(tv, "Username", "  ")
        click(tv, "Sign in")
        waitFor { shows(tv, "Wrong username or password.") }
        assertEquals("signin", tv.section)
    }

    @Test
    fun theGateRefusesEveryCodeAndKeepsTheAppBehindIt() {
        val tv = start()
        // start() waits until a dialog is showing, so the latest dialog is the gate, and section
        // stays empty while it is up.
        val gate = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(gate.isShowing)
        assertEquals("", tv.section)
        gate.findViewById<android.widget.EditText>(android.R.id.edit)
        // The first EditText in the gate's view tree takes the code.
        views(gate.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("RIVU-1234-5678")
        gate.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // A refused code replaces the gate with a new dialog, so the wait ends once the latest
        // dialog is a different instance.
        waitFor { ShadowDialog.getLatestDialog() !== gate }
        val again = ShadowDialog.getLatestDialog()
        assertTrue(texts(tv).isNotEmpty())
        assertTrue(views(again.window!!.decorView).filterIsInstance<TextView>().any { it.text == "This TV has not been given access." })
        // The "ok" flag in the "rivu-beta" preferences stays false and section stays empty, so the
        // app stays behind the gate.
        assertFalse(tv.getSharedPreferences("rivu-beta", 0).getBoolean("ok", false))
        assertEquals("", tv.section)
    }
}
