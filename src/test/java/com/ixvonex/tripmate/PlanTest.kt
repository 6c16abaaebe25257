/*
 * Drives the Plan and Places tabs: adds items through their sheets, checks that blank input keeps
 * the confirm button disabled, and reads back what was stored in the trip's itinerary and places
 * collections. openTab sets up a guest, a trip and the chosen tab and returns the trip id; press
 * picks the last matching button, which is the sheet's; stored maps the stored documents by title
 * or name. The last test reaches the live trip's failure handler by reflection to show updates
 * still arrive after a retry.
 */
package com.ixvonex.tripmate

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.google.firebase.firestore.FirebaseFirestoreException
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The trip's plan and places pages, driven through the app. */
class PlanTest : AppTest() {
    /**
     * Returns the trip id so that stored can read its collections.
     */
    private fun openTab(tab: String): String {
        guest()
        val id = trip()
        tapIcon("Open Goa")
        tap(tab)
        return id
    }

    /**
     * True when at least one clickable node with this label is disabled.
     */
    private fun disabled(label: String) =
        app.onAllNodes(hasText(label) and hasClickAction() and isNotEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** The sheet's own button (the sheet sits above the page, so it is the last match). */
    private fun press(label: String) {
        see(label)
        val all = app.onAllNodes(hasText(label) and hasClickAction())
        // performScrollTo fails when the node has no scrollable ancestor, so a failed scroll is
        // ignored and the click still happens.
        all[all.fetchSemanticsNodes().size - 1].apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    /**
     * The top edge in root coordinates; a smaller value is higher on the screen.
     */
    private fun top(text: String) = node(text).fetchSemanticsNode().boundsInRoot.top

    private fun stored(id: String, col: String) =
        Cloud.tripRef(id).collection(col).get().result.documents.associateBy { it.getString("title") ?: it.getString("name") }

    @Test fun planItemsAreAddedListedByDayAndTickedOff() {
        val id = openTab("Plan")
        see("Nothing planned yet")
        tap("Add to plan")
        // Whitespace alone counts as blank.
        type("   ")
        assertTrue("blank title must keep Add off", disabled("Add to plan"))
        // The later day is entered first, so the order check below tests sorting by date rather
        // than by insertion.
        for ((title, day) in listOf("Beach walk" to "2026-12-21", "Fort visit" to "2026-12-20")) {
            // The sheet closes after each add, so the second pass reopens it; the first pass
            // reuses the sheet already open.
            if (!has("What")) tap("Add to plan")
            type(title, 0)
            type(day, 1)
            press("Add to plan")
            see(title)
            gone("What")
        }
        // Fort visit, on the earlier date, becomes Day 1.
        see("Day 1 · ", substring = true)
        assertTrue("Day 1 is listed before day 2", top("Fort visit") < top("Beach walk"))
        tapIcon("Mark Fort visit done")
        // Waits until the tick has reached the stored document.
        app.waitUntil(5_000) { stored(id, "itinerary")["Fort visit"]?.getBoolean("done") == true }
        val docs = stored(id, "itinerary")
        assertEquals(false, docs["Beach walk"]!!.getBoolean("done"))
        assertEquals("2026-12-21", docs["Beach walk"]!!.getString("dateISO"))
    }

    @Test fun placeIsSavedRatedAndVisited() {
        val id = openTab("Places")
        see("No places saved yet")
        tap("Add a place")
        type("  ")
        assertTrue("blank name must keep Save off", disabled("Save place"))
        type("Tea Museum")
        // Selects a rating of 4, read back below as the whole number 4L that Firestore returns.
        tap("4 ★")
        press("Save place")
        see("Tea Museum")
        tap("Mark visited")
        app.waitUntil(5_000) { stored(id, "places")["Tea Museum"]?.getBoolean("visited") == true }
        assertEquals(4L, stored(id, "places")["Tea Museum"]!!.get("rating"))
        see("Visited ✓")
    }

    @Test fun planKeepsUpdatingAfterADeniedTripReadIsRetried() {
        val id = openTab("Plan")
        see("Nothing planned yet")
        // A denied trip read schedules the backed-off retry, which stops and restarts the listeners.
        LiveTrip::class.java.getDeclaredMethod("handleFailure", Exception::class.java).apply { isAccessible = true }
            .invoke(Live.trip(id), FirebaseFirestoreException("denied", FirebaseFirestoreException.Code.PERMISSION_DENIED))
        // Advancing the main looper two seconds lets the backed-off retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A write made after the retry must still show on screen, which shows the restarted
        // listeners are live.
        Cloud.savePlanItem(id, PlanItem("", "2026-12-20", null, "Fort visit", "", "visit", null, false, uid, 0L), uid, true)
        see("Fort visit")
    }
}
