/*
 * Builds a three-person trip with two expenses written straight through Cloud, then opens Settle
 * up. It checks the balances, the transfer count with simplification on and off, the UPI pay
 * intent and the recording of one settlement. Asha paid ₹1,200 and owes ₹400, so she is owed ₹800.
 * Ravi paid ₹600 and owes ₹400, so he is owed ₹200. Meera owes ₹400 plus ₹600, so her balance is
 * -₹1,000.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settle up: fewest transfers, UPI links to a payee with a UPI id, marking one paid. */
@Config(qualifiers = "w400dp-h880dp")
class SettleUpTest : AppTest() {

    @Test fun fewestTransfersUpiLinksAndMarkOnePaid() {
        guest("Asha")
        val id = trip()
        val live = liveTrip(id)
        val (asha, ravi, meera) = live.trip!!.participants.map { it.id }
        // Only Asha has a UPI id, so Ravi's row asks for one instead of offering a pay link.
        Cloud.saveUpi(uid, "asha@okicici")
        // Asha pays ₹1,200 for all three; Ravi pays ₹600 for Meera alone.
        Cloud.saveExpense(id, null, Write.expenseData("Dinner", "food", "2026-12-21", 120000, false,
            listOf(Payer(asha, 120000)), "equal", Money.splitEqual(120000, listOf(asha, ravi, meera))), uid)
        Cloud.saveExpense(id, null, Write.expenseData("Boat", "travel", "2026-12-22", 60000, false,
            listOf(Payer(ravi, 60000)), "exact", listOf(Split(meera, 60000))), uid)
        tapIcon("Open Goa")
        // Settle up sits below the first screen, so the first scrollable list is scrolled to it
        // before the tap.
        app.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Settle up"))
        tap("Settle up")
        see("Asha ₹800"); see("Ravi ₹200"); see("Meera -₹1,000")
        see("2 transfers to clear")
        see("Meera → Asha"); see("Meera → Ravi")
        // Off: each debt as it was incurred.
        app.onNode(isToggleable()).performClick()
        // Dinner leaves Ravi and Meera each owing Asha ₹400, and Boat leaves Meera owing Ravi
        // ₹600, which makes three transfers.
        see("3 transfers to clear")
        app.onNode(isToggleable()).performClick()
        see("2 transfers to clear")

        see("Add Ravi's UPI id to send them a reminder.")
        tapIcon("Pay Asha ₹800 over UPI · Goa settle")
        tap("Google Pay")
        val sent = shadowOf(app.activity).nextStartedActivity
        // The amount goes out as rupees with two decimals, so 80000 paise becomes 800.00. The
        // payee address is the one saved with Cloud.saveUpi.
        assertEquals("tez://upi/pay?pa=asha@okicici&pn=asha&am=800.00&cu=INR&tn=Goa%20settle", sent.dataString)
        assertEquals("com.google.android.apps.nbu.paisa.user", sent.`package`)

        tap("Settle")
        see("Record that Meera paid Asha ₹800?")
        tap("Mark settled")
        app.waitUntil(5_000) { live.settlements.isNotEmpty() }
        val s = live.settlements.single()
        // The stored settlement carries the full 80000 paise from Meera to Asha, with method upi.
        assertEquals(listOf(meera, asha, 80000L, "upi"), listOf(s.fromParticipantId, s.toParticipantId, s.amountPaise, s.method))
        see("1 transfer to clear")
        // Once Meera's ₹800 is counted, Asha is square and Meera still owes Ravi ₹200, which
        // leaves one transfer.
        see("Asha ₹0"); see("Meera -₹200")
        see("Earlier")
    }
}
