package com.ixvonex.tripmate

import org.junit.Assert.assertFalse
import org.junit.Test

class ExpenseSearchTest : AppTest() {
    private fun spend(tripId: String, description: String, category: String, paise: Long): String {
        val ps = liveTrip(tripId).trip!!.participants
        return Cloud.saveExpense(tripId, null, Write.expenseData(description, category, "2026-12-21", paise, false,
            listOf(Payer(ps[0].id, paise)), "equal", ps.map { Split(it.id, 0) }), uid)
    }

    @Test fun searchFindsTaxiInEveryTripWithHintAndEmptyState() {
        guest()
        val goa = trip("Goa")
        val manali = trip("Manali")
        spend(goa, "Taxi to airport", "travel", 80_000)
        spend(goa, "Dinner", "food", 120_000)
        val gone = spend(goa, "Taxi we cancelled", "travel", 30_000)
        spend(manali, "Shared taxi to Solang", "travel", 50_000)
        app.waitForIdle()
        Cloud.deleteExpense(goa, liveTrip(goa).expenses.first { it.id == gone }, uid)

        tapIcon("Search")
        see("Type a word from a description, a category or who paid.")

        type("taxi")
        see("Taxi to airport")
        see("Shared taxi to Solang")
        see("2 expenses found")
        assertFalse(has("Dinner"))
        assertFalse(has("Taxi we cancelled"))

        type("zzz")
        see("Nothing found")
        see("No expense in your trips matches “zzz”.")
        assertFalse(has("Taxi to airport"))
    }
}
