/*
 * Drives the search screen end to end: a guest seeds two trips with four expenses and deletes one
 * through Cloud. It then types queries and checks the matching rows, the result count, the hint
 * and the empty state.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertFalse
import org.junit.Test

class ExpenseSearchTest : AppTest() {
    @Test fun searchFindsTaxiInEveryTripWithHintAndEmptyState() {
        guest()
        val goa = trip("Goa")
        val manali = trip("Manali")
        spend(goa, "Taxi to airport", 80_000, "travel", "2026-12-21")
        spend(goa, "Dinner", 120_000, "food", "2026-12-21")
        val gone = spend(goa, "Taxi we cancelled", 30_000, "travel", "2026-12-21")
        spend(manali, "Shared taxi to Solang", 50_000, "travel", "2026-12-21")
        // Lets the saved expenses reach the live trip before the lookup below needs the cancelled
        // one's id.
        app.waitForIdle()
        // The cancelled taxi still matches "taxi", so deleting it here proves that search skips
        // deleted expenses.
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
