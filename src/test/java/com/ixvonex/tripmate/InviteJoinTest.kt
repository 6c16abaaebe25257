/*
 * Exercises invite links. The trip maker copies, shares and shows the join link; then a second
 * anonymous guest opens it as a VIEW intent and joins either as an existing traveller or as a new
 * one. secondGuest runs before open, so the link is handled under the new uid. The trip's member
 * list and participant uids are then read back from the live trip.
 */
package com.ixvonex.tripmate

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class InviteJoinTest : AppTest() {
    /** Opens [url] in the running app, as tapping an invite link does. */
    private fun open(url: String) {
        // callActivityOnNewIntent hands the link to the running activity's onNewIntent, run on the
        // UI thread.
        app.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        app.waitForIdle()
    }

    /** Signs the trip's maker out and a second guest in; gives the new uid. */
    private fun secondGuest(): String {
        val first = uid
        // Live listeners are stopped before sign-out. The guest button on the sign-in screen then
        // starts a fresh anonymous session.
        app.runOnUiThread { Live.stopAll(); FirebaseAuth.getInstance().signOut() }
        tap("Skip — use as guest")
        // The wait needs a non-null uid that differs from the maker's, not just any signed-in
        // user.
        app.waitUntil(5_000) { Cloud.uid != null && Cloud.uid != first }
        return uid
    }

    /** Taps the button labelled [text] (the top bar may show the same words). */
    private fun press(text: String) {
        app.waitUntil(5_000) { app.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        app.waitForIdle()
    }

    @Test fun inviteLinkIsCopiedAndSharedAndAnotherGuestJoinsAsAnExistingTraveller() {
        guest("Asha")
        val id = trip("Goa", listOf("Ravi", "Meera"))
        tapIcon("Open Goa")
        tap("People")
        see("tripmate.app/join/$id")
        tap("Copy link")
        see("Invite link copied")
        // The copied text is the full https link, while the People page shows it without the
        // scheme.
        val clip = (app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
        assertEquals("https://tripmate.app/join/$id", clip)
        tap("Share")
        val chooser = shadowOf(app.activity).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join “Goa” on TripMate: $clip", sent.getStringExtra(Intent.EXTRA_TEXT))
        tap("Show QR code")
        see("Scan to join")
        app.onAllNodesWithContentDescription("Invite QR code").assertCountEquals(1)
        // Back closes the QR view, and its title must then be gone.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        gone("Scan to join")

        val b = secondGuest()
        open(clip)
        see("Join “Goa”?")
        press("Join trip")
        see("Which traveller are you?")
        tap("Ravi")
        press("Join as Ravi")
        gone("Which traveller are you?")
        val t = liveTrip(id).trip!!
        // Joining as an existing traveller sets the uid on that participant only and adds nobody,
        // so the count stays at three.
        assertTrue(b in t.memberUids)
        assertEquals(b, t.participants.first { it.name == "Ravi" }.uid)
        assertNull(t.participants.first { it.name == "Meera" }.uid)
        assertEquals(3, t.participants.size)
    }

    @Test fun joiningAsSomeoneNewAddsATravellerAndABadLinkSaysSo() {
        guest("Asha")
        val id = trip("Ooty", listOf("Ravi"))
        val b = secondGuest()
        // An unknown trip id gives the invalid-link message, and a valid link opened afterwards
        // still works in the same session.
        open("https://tripmate.app/join/nosuchtrip")
        see("This invite link is not valid")
        open("https://tripmate.app/join/$id")
        see("Join “Ooty”?")
        press("Join trip")
        see("Which traveller are you?")
        type("Kiran")
        press("Add me & open the trip")
        gone("Which traveller are you?")
        val t = liveTrip(id).trip!!
        assertTrue(b in t.memberUids)
        val kiran = t.participants.first { it.name == "Kiran" }
        assertEquals(b, kiran.uid)
        assertTrue(kiran.active)
        // Adding someone new creates an active participant bound to the joiner's uid and leaves
        // the others unlinked.
        assertNull(t.participants.first { it.name == "Ravi" }.uid)
    }
}
