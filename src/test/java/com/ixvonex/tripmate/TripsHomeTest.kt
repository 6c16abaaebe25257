/*
 * Exercises the trips list and Home against trips dated by day offsets from today, so On now,
 * Coming up and Finished hold whichever day the test runs. dated turns the offsets into ISO start
 * and end dates. spendInOrder spaces expenses apart in time. only checks one shown title and
 * several hidden ones, and top reads a title's vertical position for order checks.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.test.onAllNodesWithText
import com.ixvonex.tripmate.ui.C
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The trips list and Home. */
class TripsHomeTest : AppTest() {
    private val today = LocalDate.now()

    /**
     * from and to are day offsets from today, negative for past days: -1 to 1 is on now, and 7 to
     * 9 is coming up.
     */
    private fun dated(name: String, from: Long, to: Long, budgetPaise: Long? = null) =
        trip(name, budgetPaise = budgetPaise, start = today.plusDays(from).toString(), end = today.plusDays(to).toString())

    private fun spendInOrder(tripId: String, description: String, paise: Long) {
        spend(tripId, description, paise)
        Thread.sleep(3) // distinct createdAt, so "newest" is well defined
    }

    private fun only(shown: String, vararg hidden: String) {
        see(shown)
        hidden.forEach { gone(it) }
    }

    @Test fun tripsListFiltersHidesUnhidesAndDeletesForEveryone() {
        guest()
        dated("Lisbon", -1, 1)
        val kyoto = dated("Kyoto", 7, 9)
        // A trip someone else made and this user joined: only hiding is offered for it.
        runBlocking {
            // This trip is created under another uid and then joined, so the test user is a member
            // but not its creator.
            val id = Cloud.createTrip(Cloud.NewTrip("Hampi", today.minusDays(20).toString(), today.minusDays(15).toString(),
                "Hampi", null, null, emptyList()), "friend-uid", "Ravi")
            Cloud.joinAsMember(id, uid)
        }
        tapIcon("Trips")
        see("All")
        // Lisbon spans today, Kyoto starts in a week and Hampi ended 15 days ago, so each filter
        // shows just one of them.
        tap("On now"); only("Lisbon", "Kyoto", "Hampi")
        tap("Coming up"); only("Kyoto", "Lisbon", "Hampi")
        tap("Finished"); only("Hampi", "Lisbon", "Kyoto")

        tapIcon("Trip options")
        tap("Remove from my list")
        tap("Remove")
        gone("Hampi")
        see("No trips here")
        // The link opens the list of trips hidden by this user, and tapping Hampi there brings it
        // back.
        tap("1 trip removed from your list · Show")
        see("Removed from your list")
        tap("Hampi")
        app.waitUntil(5_000) { Live.home(uid).hidden.isEmpty() }
        see("Hampi")

        // A diary entry is put in the local Vault first, so the deletion can be shown to clear
        // local memories too.
        Vault.addDiary(app.activity, kyoto, "Day one", "Sushi", today.toString())
        tap("Coming up")
        tapIcon("Trip options")
        tap("Delete this trip")
        tap("Delete for everyone")
        gone("Kyoto")
        app.waitUntil(5_000) { Live.home(uid).trips.none { it.id == kyoto } }
        // The trip document itself is gone from Cloud, not only hidden for this user.
        assertFalse(runBlocking { Cloud.tripRef(kyoto).get().await().exists() })
        // "Removes it for everyone, photos included": this phone's diary and photos go too.
        assertTrue(Vault.peek(app.activity, kyoto).memories.isEmpty())
    }

    @Test fun homeFeaturesTheTripWithBudgetRecentExpensesActionsAndTheme() {
        guest()
        dated("Kyoto", 7, 9)
        val id = dated("Lisbon", -1, 1, budgetPaise = 4_000_000)
        spendInOrder(id, "Taxi", 20_000)
        spendInOrder(id, "Lunch", 50_000)
        spendInOrder(id, "Museum", 30_000)
        spendInOrder(id, "Dinner", 50_000)

        // Lisbon started yesterday and ends tomorrow, so today is day 2 of 3.
        see("DAY 2 OF 3")
        see("Lisbon")
        see("₹1,500 of ₹40,000")
        // What is left of the budget over the two days that remain, in whole rupees.
        see("₹19,250")
        see("for the last 2 days")
        see("Dinner"); see("Museum"); see("Lunch")
        // Only the three newest expenses are listed, so Taxi, added first, is left out.
        assertFalse(has("Taxi"))
        see("Your other trips")
        see("Kyoto")

        tapIcon("Switch to dark mode")
        app.waitUntil(5_000) { C.dark }
        assertEquals("dark", Prefs.theme(app.activity))
        tapIcon("Switch to light mode")
        app.waitUntil(5_000) { !C.dark }
        assertEquals("light", Prefs.theme(app.activity))

        tap("Add expense")
        see("Amount (₹)")
        // Add expense from Home opens the editor with the featured trip, Lisbon, on screen.
        assertTrue(has("Lisbon"))
    }

    /**
     * Uses the unmerged tree, so the title's own Text node is found even inside a merged card.
     */
    private fun top(text: String) =
        app.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot.top

    /**
     * A tall screen keeps all four trips visible at once, so their positions can be compared.
     */
    @Config(qualifiers = "h1600dp")
    @Test fun tripsListFiltersUndatedAndArchivedTripsAndShowsMySpendAndBalance() {
        guest()
        val kyoto = dated("Kyoto", 7, 9)
        trip("Ooty", start = null, end = null)
        val oslo = dated("Oslo", 30, 32)
        val hampi = trip("Hampi", start = null, end = null)
        listOf(oslo, hampi).forEach { id ->
            val live = Live.trip(id)
            app.waitForIdle() // lets the new listener deliver the trip
            Cloud.setArchived(live.trip!!, true, uid)
        }
        spendInOrder(kyoto, "Dinner", 120_000)
        tapIcon("Trips")
        see("Hampi")
        // Open trips first, the latest start first; archived ones after them.
        assertTrue(top("Kyoto") < top("Ooty"))
        assertTrue(top("Ooty") < top("Oslo"))
        assertTrue(top("Oslo") < top("Hampi"))
        see("₹1,200")
        // The user paid the whole ₹1,200 with a ₹400 share of it, which leaves ₹800 owed back.
        see("you get ₹800")
        tap("Coming up")
        // Archived Hampi leaves Coming up and shows under Finished, while the undated open Ooty
        // stays under Coming up.
        gone("Hampi")
        assertTrue(has("Kyoto") && has("Ooty"))
        tap("Finished")
        see("Hampi")
        assertFalse(has("Ooty"))
    }
}
