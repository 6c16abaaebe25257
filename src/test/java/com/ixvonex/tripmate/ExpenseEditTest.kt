/*
 * Edits a saved dinner through the editor, changing 1,200 to 1,500 and the split to percents, then
 * checks the stored splits and balances. It checks that the trip page comes back on the Expenses
 * tab, deletes the expense, and reads the three History entries. The screen size is fixed by the
 * Config qualifiers.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Editing an expense's amount and split, then deleting it, as History tells it. */
@Config(qualifiers = "w400dp-h880dp")
class ExpenseEditTest : AppTest() {

    /**
     * Scrolls the first scrollable list until the row exists, since a lazy list has no node for
     * rows off screen.
     */
    private fun scrollTap(text: String) {
        app.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text))
        tap(text)
    }

    /** Selects a tab of the trip page. */
    private fun tab(label: String) {
        // Tab labels also appear elsewhere; only the tab itself has the Selected property.
        app.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        app.waitForIdle()
    }

    @Test fun editResplitByPercentThenDeleteShowInHistory() {
        guest("Asha")
        val id = trip()
        val live = liveTrip(id)
        val (asha, ravi, meera) = live.trip!!.participants.map { it.id }
        Cloud.saveExpense(id, null, Write.expenseData("Dinner", "food", "2026-12-21", 120000, false,
            listOf(Payer(asha, 120000)), "equal", Money.splitEqual(120000, listOf(asha, ravi, meera))), uid)
        app.waitForIdle()
        tapIcon("Open Goa")
        tab("Expenses")
        scrollTap("Dinner")
        see("Edit expense")

        // Field 0 is the amount; fields 2 to 4 are the percent boxes for Asha, Ravi and Meera. 50
        // + 30 + 19.99 gives 99.99, which is refused, and changing the last box to 20 gives 100.
        type("1500")
        tap("Percent")
        type("50", 2); type("30", 3); type("19.99", 4)
        see("99.99% assigned — needs 100%")
        type("20", 4)
        see("100% assigned")
        tap("Save")
        app.waitUntil(5_000) { live.expenses.single().splitType == "percent" }
        val e = live.expenses.single()
        assertEquals(150000L, e.amountPaise)
        // 150000 paise at 50%, 30% and 20% gives 75000, 45000 and 30000; Asha paid all of it, so
        // her net is 150000 − 75000 = +75000.
        assertEquals(listOf(Split(asha, 75000), Split(ravi, 45000), Split(meera, 30000)), e.splits)
        assertEquals(mapOf(asha to 75000L, ravi to -45000L, meera to -30000L), live.bundle!!.nets().getOrThrow())

        // Back on the trip page, the tab last used is still the one shown.
        app.onNode(hasText("Expenses") and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).assertExists()
        scrollTap("Dinner")
        see("Edit expense")
        tap("Delete expense")
        tap("Delete")
        app.waitUntil(5_000) { live.expenses.single().deleted }
        tab("Expenses")
        see("No expenses yet")
        tab("Overview")
        scrollTap("History")
        // The added entry shows the first amount, while the edited and deleted entries show
        // ₹1,500.
        see("Added Dinner · ₹1,200")
        see("Edited Dinner · ₹1,500")
        see("Deleted Dinner · ₹1,500")
    }
}
