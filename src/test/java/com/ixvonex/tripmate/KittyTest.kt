/*
 * Walks the kitty page as the trip owner. It scrolls to the kitty and turns it on, adds one
 * traveller's contribution, then names a holder, checking each step against the live trip state.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The kitty page: the owner turns it on, someone chips in, a holder is named. */
@Config(qualifiers = "w400dp-h880dp")
class KittyTest : AppTest() {

    @Test fun turnOnContributeAndSetTheHolder() {
        guest("Asha")
        val id = trip()
        val live = liveTrip(id)
        // Participants come in creation order, the maker first, so the other two ids are picked
        // out by position.
        val (_, ravi, meera) = live.trip!!.participants.map { it.id }
        tapIcon("Open Goa")
        // The first scrollable list is scrolled to the Kitty entry before the tap, since the entry
        // may sit below the visible area.
        app.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Kitty"))
        tap("Kitty")
        tap("Turn on the kitty")
        see("No contributions yet")
        assertTrue(live.trip!!.kittyEnabled)

        tap("+ Add contribution")
        see("Add contribution")
        tap("Meera")
        // 2000 typed in rupees is stored as 200000 paise.
        type("2000")
        tap("Add")
        app.waitUntil(5_000) { live.contributions.isNotEmpty() }
        assertEquals(listOf(meera to 200000L), live.contributions.map { it.participantId to it.amountPaise })
        see("of ₹2,000 collected · 100% left")
        // In the nets, the kitty's entry is minus the 200000 paise paid into it.
        assertEquals(-200000L, live.bundle!!.nets().getOrThrow()[KITTY])

        tap("nobody is holding the kitty")
        tap("Ravi")
        // Waits for the holder id to reach the live trip before checking the label.
        app.waitUntil(5_000) { live.trip!!.kittyHolderParticipantId == ravi }
        see("Ravi is holding the kitty")
    }
}
