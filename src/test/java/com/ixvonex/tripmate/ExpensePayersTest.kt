/*
 * Adds expenses through the editor in three ways: paid by me with an equal split, paid by several
 * people whose shares must add up, and paid from the kitty. Each test checks the saved payers and
 * splits, the nets, and what Overview, Settle up or Kitty then show. openAddExpense leaves the
 * editor open and returns the trip id.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Adding an expense in the editor with each way of paying: me, several people, the kitty. */
@Config(qualifiers = "w400dp-h880dp")
class ExpensePayersTest : AppTest() {

    /**
     * Makes a guest and a Goa trip, then opens the Expenses tab and its add button.
     */
    private fun openAddExpense(): String {
        guest("Asha")
        val id = trip()
        tapIcon("Open Goa")
        tap("Expenses")
        scrollTap("Expense")
        see("Add expense")
        return id
    }

    /** Taps a row of the trip page, scrolling its list to it first. */
    private fun scrollTap(text: String) {
        app.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text))
        tap(text)
    }

    private fun ids(id: String) = liveTrip(id).trip!!.participants.map { it.id }

    /** Types into the first empty money field (its placeholder is "0"). */
    private fun typeEmpty(text: String) {
        // Each field typed into loses the "0" placeholder, so repeated calls fill the next empty
        // field in turn.
        app.onAllNodes(hasSetTextAction() and hasText("0"))[0].performTextInput(text)
        app.waitForIdle()
    }

    /**
     * Waits for the first save, then requires there to be exactly one expense.
     */
    private fun saved(id: String): Expense {
        val live = liveTrip(id)
        app.waitUntil(5_000) { live.expenses.isNotEmpty() }
        return live.expenses.single()
    }

    @Test fun paidByMeSplitsEquallyAndShowsBalances() {
        val id = openAddExpense()
        // Nothing typed: Save does nothing.
        app.onAllNodesWithText("Save")[0].assertIsNotEnabled()
        tap("Save")
        assertTrue(has("Add expense"))
        assertTrue(liveTrip(id).expenses.isEmpty())

        type("1200")
        type("Dinner", 1)
        // 1200 split three ways is 400 each.
        see("₹400 each")
        tap("Save")
        val e = saved(id)
        val (asha, ravi, meera) = ids(id)
        assertEquals(listOf(Split(asha, 40000), Split(ravi, 40000), Split(meera, 40000)), e.splits)
        assertEquals(listOf(Payer(asha, 120000)), e.paidBy)

        tap("Overview")
        // Asha paid 1200 and owes 400, so +800; Ravi and Meera each owe 400.
        see("+₹800")
        assertEquals(2, app.onAllNodesWithText("−₹400").fetchSemanticsNodes().size)
        scrollTap("Settle up")
        see("Asha ₹800")
        see("Ravi -₹400")
        see("Meera -₹400")
        // Each of the two debtors pays Asha once.
        see("2 transfers to clear")
    }

    @Test fun severalPayersMustAddUpToTheAmount() {
        val id = openAddExpense()
        type("900")
        tap("Change")
        tap("More than one person paid")
        typeEmpty("500")
        typeEmpty("300")
        // 900 − 500 − 300 leaves 100 unpaid, and Save stays disabled until it is 0.
        see("₹100 of payments unaccounted")
        app.onAllNodesWithText("Save")[0].assertIsNotEnabled()
        typeEmpty("100")
        gone("₹100 of payments unaccounted")
        tap("Done")
        see("You ₹500 · Ravi ₹300 · Meera ₹100")
        app.onAllNodesWithText("Save")[0].assertIsEnabled()
        tap("Save")
        val e = saved(id)
        val (asha, ravi, meera) = ids(id)
        assertEquals(listOf(Payer(asha, 50000), Payer(ravi, 30000), Payer(meera, 10000)), e.paidBy)
        assertEquals(listOf(30000L, 30000L, 30000L), e.splits.map { it.valuePaise })
        // Each share is 30000, so Asha is 50000 − 30000 = +20000, Ravi 0 and Meera 10000 − 30000 =
        // −20000.
        assertEquals(mapOf(asha to 20000L, ravi to 0L, meera to -20000L), liveTrip(id).bundle!!.nets().getOrThrow())
    }

    @Test fun kittyPaidExpenseLowersTheKitty() {
        guest("Asha")
        val id = trip()
        val t = liveTrip(id).trip!!
        Cloud.updateTripMeta(t, mapOf("kittyEnabled" to true), uid)
        Cloud.addContribution(id, t.participants[0].id, 300000, "2026-12-20", "Asha", uid)
        val live = liveTrip(id)
        app.waitForIdle()
        app.waitUntil(5_000) { live.trip!!.kittyEnabled && live.contributions.size == 1 }
        tapIcon("Open Goa")
        tap("Expenses")
        scrollTap("Expense")
        type("600")
        type("Taxi", 1)
        tap("Change")
        tap("The kitty")
        tap("Save")
        val e = saved(id)
        assertTrue(e.fromKitty)
        assertEquals(listOf(Payer(KITTY, 60000)), e.paidBy)
        tap("Overview")
        scrollTap("Kitty")
        see("BALANCE LEFT")
        // ₹3,000 paid in minus the ₹600 taxi leaves ₹2,400.
        see("₹2,400")
        see("Taxi")
        see("₹3,000")
        // The kitty's net is the 240000 paise it still holds, shown as negative.
        assertEquals(-240000L, live.bundle!!.nets().getOrThrow()[KITTY])
    }
}
