/*
 * Checks a split draft and, when it passes, turns it into per-participant splits by handing it to
 * the matching Money routine for its split type. validate first rejects drafts with no
 * participants or a non-positive amount, then applies a type-specific check, and calls resolve
 * only when that check passes. It returns a SplitResult holding a flag, a user-facing message and
 * either the resolved splits or null. resolve can throw MoneyError, so validate can too.
 * validatePayers separately checks that payer amounts add up to the expense total.
 */
package com.ixvonex.tripmate

import java.math.BigDecimal
import java.math.RoundingMode

/** Builds the split shapes + validates the drafts. */
object Splits {

    /** The split a valid draft produces. */
    @Throws(MoneyError::class)
    fun resolve(d: SplitDraft): List<Split> {
        // Any participant missing from a per-type map counts as zero (or 0.0) in every branch
        // below.
        val keys = d.participantIds
        return when (d.type) {
            SplitType.EQUAL ->
                Money.splitEqual(d.amountPaise, keys)
            SplitType.EXACT ->
                Money.splitExact(d.amountPaise, keys.map { it to (d.exactPaise[it] ?: 0L) })
            SplitType.PERCENT ->
                Money.splitPercent(d.amountPaise, keys.map { it to (d.percent[it] ?: 0.0) })
            SplitType.SHARES ->
                Money.splitByWeights(d.amountPaise, keys.map { it to (d.shares[it] ?: 0.0) })
            SplitType.ADJUSTMENT ->
                Money.splitAdjustment(d.amountPaise, keys, d.adjustmentPaise)
        }
    }

    @Throws(MoneyError::class)
    fun validate(d: SplitDraft): SplitResult {
        val keys = d.participantIds
        val n = keys.size
        if (n == 0) return SplitResult(false, "Pick who to split between", null)
        if (d.amountPaise <= 0) return SplitResult(false, "Enter an amount", null)

        return when (d.type) {
            SplitType.EQUAL -> {
                // Example: 1000 among 3 gives lo 333 and remainder 1, so the hint is a range from
                // 333 to 334 rather than one figure.
                val lo = Math.floorDiv(d.amountPaise, n.toLong())
                val remainder = d.amountPaise % n.toLong()
                val ok = remainder == 0L
                val hint = if (ok) Fmt.money(lo)
                else "${Fmt.money(lo)}–${Fmt.money(lo + 1)}"
                SplitResult(true, "$hint each", resolve(d))
            }
            SplitType.EXACT -> {
                val assigned = keys.sumOf { d.exactPaise[it] ?: 0L }
                // A positive diff means part of the amount is still unassigned, and a negative
                // diff means the entries exceed it.
                val diff = d.amountPaise - assigned
                if (diff != 0L) {
                    val msg = if (diff > 0) "${Fmt.money(diff)} left to assign"
                    else "${Fmt.money(-diff)} over"
                    return SplitResult(false, msg, null)
                }
                SplitResult(true, "Adds up", resolve(d))
            }
            SplitType.PERCENT -> {
                // Percentages are summed in hundredths so rounding can't hide a gap
                val totalPct = keys.sumOf { Money.jsRound(100.0 * (d.percent[it] ?: 0.0)) }
                // 10,000 hundredths is exactly 100%; for example, three entries of 33.33 sum to
                // 9999 and are rejected.
                if (totalPct != 10_000L) {
                    val pct = totalPct / 100.0
                    // Whole percentages show no decimals (9000 gives "90"), and others show two
                    // (9999 gives "99.99").
                    val pctStr = BigDecimal(pct)
                        .setScale(if (totalPct % 100L == 0L) 0 else 2, RoundingMode.HALF_UP)
                        .toPlainString()
                    return SplitResult(false, "$pctStr% assigned — needs 100%", null)
                }
                SplitResult(true, "100% assigned", resolve(d))
            }
            SplitType.SHARES -> {
                val totalShares = keys.sumOf { d.shares[it] ?: 0.0 }
                if (totalShares <= 0) return SplitResult(false, "Give someone a share", null)
                // The noun stays singular only for a total of exactly 1.0.
                val msg = "${Money.jsNum(totalShares)} share${if (totalShares == 1.0) "" else "s"}"
                SplitResult(true, msg, resolve(d))
            }
            SplitType.ADJUSTMENT -> {
                // Adjustments must cancel out, so a nonzero net is reported in whichever direction
                // it leans.
                val adj = keys.sumOf { d.adjustmentPaise[it] ?: 0L }
                if (adj != 0L) {
                    val msg = if (adj > 0) "Adjustments are ${Fmt.money(adj)} over zero"
                    else "Adjustments are ${Fmt.money(-adj)} under zero"
                    return SplitResult(false, msg, null)
                }
                SplitResult(true, "Balanced", resolve(d))
            }
        }
    }

    /** Payers must cover the expense exactly. Returns an error message, or null if valid. */
    fun validatePayers(amountPaise: Long, payers: List<Payer>): String? {
        if (payers.isEmpty()) return "Pick who paid"
        // Only the sum is checked, and it must equal the amount exactly.
        val paid = payers.sumOf { it.amountPaise }
        return when {
            paid == amountPaise -> null
            paid < amountPaise -> "${Fmt.money(amountPaise - paid)} of payments unaccounted"
            else -> "Payments are ${Fmt.money(paid - amountPaise)} over"
        }
    }
}
