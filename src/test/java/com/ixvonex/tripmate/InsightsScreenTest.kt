/*
 * Builds a dated, finished trip and an undated one, then checks what the Insights tab and Home's
 * Insights shortcut show. The tab opens on the featured trip and offers a picker to switch trips.
 * The shortcut opens only the featured trip's summary.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class InsightsScreenTest : AppTest() {
    @Test fun insightsTabPicksAmongTripsAndSummaryShowsOneTrip() {
        guest("Asha")
        val goa = trip("Goa", listOf("Ravi", "Meera"), budgetPaise = 500000, start = "2025-03-01", end = "2025-03-04")
        val ooty = trip("Ooty", listOf("Ravi"), start = null, end = null)
        spend(goa, "Dinner", 90000, "food", "2025-03-01")
        spend(goa, "Hotel Mandovi", 300000, "stay", "2025-03-02")
        spend(ooty, "Bus", 50000, "travel", "2025-05-10")
        // A food cap below the 90000 paise spent on food makes the summary report the category as
        // over by ₹100.
        Cloud.updateTripMeta(liveTrip(goa).trip!!, mapOf("categoryBudgets" to mapOf("food" to 80000L)), uid)

        // The undated Ooty is the featured trip; the picker switches to the finished Goa.
        tapIcon("Insights")
        see("You have spent ₹500 a day on average.")
        tap("Goa")
        // ₹3,900 over the four trip days is ₹975 a day, 78% of the ₹5,000 budget, and ₹1,300 for
        // each of three travellers.
        see("The trip cost ₹3,900 — ₹975 a day.")
        see("78% of ₹5,000")
        see("₹1,300")
        see("3 travellers")
        see("2 days with spending")
        // The hotel's ₹3,000 out of ₹3,900 is 76.9%, shown as 77%.
        see("Hotel is 77% of the spending. The biggest single cost was Hotel Mandovi (₹3,000).")
        see("Over by ₹100")

        // Home's Insights shortcut opens the featured trip's Summary, with no trip picker.
        tapIcon("Home")
        // Text plus click action, with no content description, picks the shortcut tile rather than
        // the Insights icon reached by tapIcon.
        val shortcut = hasText("Insights") and hasClickAction() and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        app.waitUntil(5_000) { app.onAllNodes(shortcut).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(shortcut)[0].performClick()
        see("You have spent ₹500 a day on average.")
        // The undated trip's ₹500 over two travellers is ₹250 each.
        see("₹250")
        see("2 travellers")
        gone("Goa")
    }
}
