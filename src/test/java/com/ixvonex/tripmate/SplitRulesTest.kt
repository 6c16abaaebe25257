/*
 * Calls Splits.validate on SplitDraft values of each SplitType, and Splits.validatePayers on payer
 * lists. Each case checks the ok flag, the hint text and the per-person paise. No UI or Android
 * runtime is involved.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What the expense editor says about each kind of split, and when it refuses one. */
class SplitRulesTest {
    private val abc = listOf("a", "b", "c")
    /**
     * Packs ok, hint and each split's valuePaise into one Triple, so a case is a single
     * assertEquals. Every refused case here has null splits.
     */
    private fun check(d: SplitDraft) = Splits.validate(d).let { Triple(it.ok, it.hint, it.splits?.map { s -> s.valuePaise }) }

    @Test fun equalAndExact() {
        assertEquals(Triple(true, "₹400 each", listOf(40000L, 40000L, 40000L)), check(SplitDraft(SplitType.EQUAL, 120000, abc)))
        // 100000 paise over three people is 33333 each with one paise left over. The first person
        // takes that paise, and the hint shows the range.
        assertEquals(Triple(true, "₹333.33–₹333.34 each", listOf(33334L, 33333L, 33333L)), check(SplitDraft(SplitType.EQUAL, 100000, abc)))
        assertEquals(Triple(false, "Pick who to split between", null), check(SplitDraft(SplitType.EQUAL, 100000, emptyList())))
        assertEquals(Triple(false, "Enter an amount", null), check(SplitDraft(SplitType.EXACT, 0, abc)))
        // The exact amounts 50000 and 30000 leave 20000 paise, ₹200, unassigned, because c is
        // missing from the map.
        assertEquals(Triple(false, "₹200 left to assign", null),
            check(SplitDraft(SplitType.EXACT, 100000, abc, exactPaise = mapOf("a" to 50000, "b" to 30000))))
        assertEquals(Triple(false, "₹100 over", null),
            check(SplitDraft(SplitType.EXACT, 100000, abc, exactPaise = mapOf("a" to 50000, "b" to 30000, "c" to 30000))))
        assertEquals(Triple(true, "Adds up", listOf(50000L, 30000L, 20000L)),
            check(SplitDraft(SplitType.EXACT, 100000, abc, exactPaise = mapOf("a" to 50000, "b" to 30000, "c" to 20000))))
    }

    @Test fun percentSharesAndAdjustment() {
        fun pct(vararg p: Double) = SplitDraft(SplitType.PERCENT, 100000, abc, percent = abc.zip(p.toList()).toMap())
        // Percentages must total exactly 100, so 99.99 is refused rather than rounded.
        assertEquals(Triple(false, "99.99% assigned — needs 100%", null), check(pct(33.33, 33.33, 33.33)))
        assertEquals(Triple(false, "110% assigned — needs 100%", null), check(pct(50.0, 60.0, 0.0)))
        // 33.33% of 100000 is 33330 paise for a and for b. The last person takes the remainder,
        // 33340, so the parts sum to the amount.
        assertEquals(Triple(true, "100% assigned", listOf(33330L, 33330L, 33340L)), check(pct(33.33, 33.33, 33.34)))

        fun shares(vararg n: Double) = SplitDraft(SplitType.SHARES, 90000, abc, shares = abc.zip(n.toList()).toMap())
        assertEquals(Triple(false, "Give someone a share", null), check(shares(0.0, 0.0, 0.0)))
        assertEquals(Triple(true, "1 share", listOf(90000L, 0L, 0L)), check(shares(1.0, 0.0, 0.0)))
        // Shares of 2, 1.5 and 1 make 4.5, so one share is 90000 / 4.5 = 20000 paise.
        assertEquals(Triple(true, "4.5 shares", listOf(40000L, 30000L, 20000L)), check(shares(2.0, 1.5, 1.0)))

        fun adj(vararg p: Pair<String, Long>) = SplitDraft(SplitType.ADJUSTMENT, 90000, abc, adjustmentPaise = p.toMap())
        assertEquals(Triple(false, "Adjustments are ₹5 over zero", null), check(adj("a" to 500)))
        assertEquals(Triple(false, "Adjustments are ₹5 under zero", null), check(adj("b" to -500)))
        // Adjustments move paise off the equal 30000 each: a pays 500 more and b pays 500 less.
        // The adjustments must net to zero.
        assertEquals(Triple(true, "Balanced", listOf(30500L, 29500L, 30000L)), check(adj("a" to 500, "b" to -500)))
    }

    @Test fun payersMustCoverTheAmountExactly() {
        assertEquals("Pick who paid", Splits.validatePayers(90000, emptyList()))
        // Payments of 50000 + 30000 = 80000 against 90000 leave ₹100 unaccounted. A null result
        // means the payers cover the amount exactly.
        assertEquals("₹100 of payments unaccounted", Splits.validatePayers(90000, listOf(Payer("a", 50000), Payer("b", 30000))))
        assertEquals("Payments are ₹50 over", Splits.validatePayers(90000, listOf(Payer("a", 50000), Payer("b", 45000))))
        assertNull(Splits.validatePayers(90000, listOf(Payer("a", 50000), Payer("b", 40000))))
    }
}
