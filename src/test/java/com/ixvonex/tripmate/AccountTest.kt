/*
 * UI tests of account handling on the shared app harness: Google sign-in when it is not switched
 * on, signing out through its confirm dialog, and saving the profile name and UPI id. storedUpi
 * reads the user's document straight from Firestore, so the tests check what was written as well
 * as what is shown.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * The same refusal text is expected both at first sign-in and from Profile.
     */
    private val off = "Google sign-in is not switched on yet. Please use it as a guest for now."

    private fun profile() {
        tap("More")
        tap("Profile, UPI id and backups")
        see("UPI id")
    }

    /**
     * Blocks on the Firestore read; it gives null when no upiId has been stored.
     */
    private fun storedUpi() = runBlocking {
        Cloud.db.collection("users").document(uid).get().await().getString("upiId")
    }

    @Test fun googleSignInIsOffWithoutClientIdOnSignInAndProfile() {
        tap("Skip")
        tap("Let’s create your first trip")
        tap("Sign in with Google")
        see(off)
        assertNull(Cloud.user)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A guest asking from Profile goes through Cloud.signInWithGoogle and stays the same guest.
        tap("Skip — use as guest")
        type("Asha")
        tap("Start")
        val before = uid
        profile()
        tap("Sign in with Google")
        see(off)
        see("Keeps the trips you have now")
        assertTrue(Cloud.user!!.isAnonymous)
        assertEquals(before, uid)
    }

    @Test fun signOutAfterConfirmReturnsToSignInAndAGuestCanSignInAgain() {
        guest()
        val before = uid
        profile()
        tap("Sign out")
        see("Sign out?")
        // The dialog's yes button is the last "Sign out" on screen.
        app.waitUntil(5_000) { app.onAllNodesWithText("Sign out").fetchSemanticsNodes().size >= 2 }
        app.onAllNodesWithText("Sign out").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        see("Skip — use as guest")
        assertNull(Cloud.user)
        assertFalse(has("Profile, UPI id and backups"))
        gone("Signing out…")

        tap("Skip — use as guest")
        see("Welcome to TripMate")
        // Signing in as a guest again gives a new uid, not the old one.
        assertNotEquals(before, uid)
    }

    @Test fun profileSavesNameAndUpiAndRefusesABadUpi() {
        guest("Asha")
        profile()
        type("Asha K", 0)
        type("asha okicici", 1)
        tap("Save")
        see("That does not look like a UPI id. It is like name@okhdfcbank.")
        assertNull(storedUpi())
        assertEquals("Asha", Prefs.name(app.activity))

        type("asha@okicici", 1)
        tap("Save")
        see("Friends pay you back at asha@okicici")
        assertEquals("asha@okicici", storedUpi())
        assertEquals("Asha K", Prefs.name(app.activity))
    }
}
