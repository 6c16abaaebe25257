package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The split engine and balances under the expense, kitty and settle screens. */
class MoneyRulesTest {
    private fun s(vararg p: Pair<String, Long>) = p.map { Split(it.first, it.second) }

    @Test fun splitByWeightsGivesLeftoverPaiseByLargestRemainderThenLowerId() {
        // Ties: the one spare paisa goes to the lowest id, whatever the input order.
        assertEquals(s("c" to 33, "a" to 34, "b" to 33), Money.splitEqual(100, listOf("c", "a", "b")))
        // 200 / 3 is 66.67 each, so the two spare paise go to a and b, the lowest ids.
        assertEquals(s("a" to 67, "b" to 67, "c" to 66), Money.splitEqual(200, listOf("a", "b", "c")))
        // The larger remainder wins over the lower id: 10 by 1:2 is 3.33 and 6.67.
        assertEquals(s("a" to 3, "b" to 7), Money.splitByWeights(10, listOf("a" to 1.0, "b" to 2.0)))
        // Percent: 1001 paise at 33.33/33.33/33.34 gives bases 333 each and two spare paise.
        assertEquals(s("a" to 334, "b" to 333, "c" to 334),
            Money.splitPercent(1001, listOf("a" to 33.33, "b" to 33.33, "c" to 33.34)))
        // All-zero weights leave nothing to divide by, so the split throws.
        assertThrows(MoneyError::class.java) { Money.splitByWeights(100, listOf("a" to 0.0, "b" to 0.0)) }
    }

    @Test fun computeNetsCountsTheKittySettlementsAndSkipsDeleted() {
        val ids = listOf("a", "b", "c")
        val nets = Money.computeNets(ids,
            listOf(
                NetExpense(1500, true, listOf(Payer(KITTY, 1500)), s("b" to 750, "c" to 750), false),
                NetExpense(9999, false, listOf(Payer("b", 9999)), s("a" to 9999), true),
            ),
            listOf(NetContribution("a", 3000)),
            listOf(NetSettlement("c", "a", 500)))
        // a: +3000 into the kitty −500 received from c = 2500. c: −750 +500 paid = −250. Kitty:
        // paid 1500, holds 3000 = −1500. The deleted expense adds nothing.
        assertEquals(linkedMapOf("a" to 2500L, "b" to -750L, "c" to -250L, KITTY to -1500L), nets)
        // Participants keep their given order, with the kitty row last.
        assertEquals(listOf("a", "b", "c", KITTY), nets.keys.toList())
        // No kitty in use: no kitty row.
        val plain = Money.computeNets(ids, listOf(NetExpense(300, false, listOf(Payer("a", 300)), s("a" to 100, "b" to 100, "c" to 100), false)),
            emptyList(), emptyList())
        // a paid 300 and owes 100, so a is +200.
        assertEquals(mapOf("a" to 200L, "b" to -100L, "c" to -100L), plain)
        // A split that does not add up breaks the invariant; the bundle reports it and offers no transfers.
        val bad = NetExpense(300, false, listOf(Payer("a", 300)), s("a" to 100, "b" to 100), false)
        // The splits add up to 200 against an amount of 300.
        assertThrows(MoneyError::class.java) { Money.computeNets(ids, listOf(bad), emptyList(), emptyList()) }
        val p = ids.map { Participant(it, it.uppercase(), null, null, true, "u", 0) }
        val trip = Trip("t", "Goa", null, null, "u", listOf("u"), p, false, null, false, 0)
        val e = Expense("e", "", "misc", "", 300, false, listOf(Payer("a", 300)), "exact", s("a" to 100, "b" to 100),
            "u", 0, null, null, false, null)
        val broken = TripBundle(trip, listOf(e), emptyList(), emptyList())
        assertTrue(broken.nets().exceptionOrNull() is MoneyError)
        // A broken bundle yields no transfers instead of throwing.
        assertEquals(emptyList<Transfer>(), broken.simplified())
        // A deleted expense is not checked, even if its splits do not add up.
        assertFalse(TripBundle(trip, listOf(e.copy(deleted = true)), emptyList(), emptyList()).nets().isFailure)
    }

    @Test fun simplifyDebtsSendsDebtorsToCreditorsLargestFirst() {
        // c's debt of 1000 goes to a's 800 first, then to b's 200.
        assertEquals(listOf(Transfer("c", "a", 800), Transfer("c", "b", 200)),
            Money.simplifyDebts(linkedMapOf("a" to 800L, "b" to 200L, "c" to -1000L)))
        // Equal amounts keep their input order.
        assertEquals(listOf(Transfer("x", "c", 500), Transfer("y", "c", 500)),
            Money.simplifyDebts(linkedMapOf("x" to -500L, "y" to -500L, "c" to 1000L)))
        assertEquals(emptyList<Transfer>(), Money.simplifyDebts(mapOf("a" to 0L)))
    }

    @Test fun severalPayersAreApportionedExactlyAndDebtsNetPairwise() {
        val splits = Money.splitEqual(1000, listOf("a", "b", "c"))
        val payers = listOf(Payer("a", 700), Payer("b", 300))
        // Each split is shared across the payers in a 700:300 ratio. a's 334 gives 233.8 and
        // 100.2, rounded to 234 and 100. The columns still add up to 700 and 300.
        val m = Money.allocateMatrix(splits, payers, 1000)
        assertEquals(mapOf(
            "a" to mapOf("a" to 234L, "b" to 100L),
            "b" to mapOf("a" to 233L, "b" to 100L),
            "c" to mapOf("a" to 233L, "b" to 100L)), m)
        val e = NetExpense(1000, false, payers, splits, false)
        // b owes a 233 while a owes b 100, so the two net to 133. a's own share makes no transfer.
        assertEquals(listOf(Transfer("c", "a", 233), Transfer("b", "a", 133), Transfer("c", "b", 100)),
            Money.directDebts(listOf(e), emptyList(), emptyList()))
        // Kitty money and a settlement; deleted expenses count for nothing.
        val kitty = NetExpense(1500, true, listOf(Payer(KITTY, 1500)), s("b" to 750, "c" to 750), false)
        // A contribution is owed back to its giver by the kitty. A settlement from c to a shows as
        // a owing c 500.
        assertEquals(listOf(Transfer(KITTY, "a", 3000), Transfer("b", KITTY, 750), Transfer("c", KITTY, 750), Transfer("a", "c", 500)),
            Money.directDebts(listOf(kitty, e.copy(deleted = true)), listOf(NetContribution("a", 3000)), listOf(NetSettlement("c", "a", 500))))
        // A settlement retires the debt it pays.
        assertEquals(listOf(Transfer("c", "a", 133)),
            Money.directDebts(listOf(e), emptyList(), listOf(NetSettlement("c", "a", 100), NetSettlement("b", "a", 133), NetSettlement("c", "b", 100))))
    }
}
