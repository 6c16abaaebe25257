package com.ixvonex.tripmate

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**
 * Reserved id for the shared kitty, kept apart from participant ids.
 */
const val KITTY = "KITTY"

/**
 * Money & split engine. The ledger stores INTEGER PAISE only.
 *
 * ⚠️ FINANCE-CRITICAL. Rounding follows JS semantics: jsRound rounds halves
 * toward +∞ (like Math.round), Math.floorDiv gives floor semantics for signed
 * multiply-divide, and leftovers are distributed by the largest-remainder method.
 */
object Money {

    // ── Parsing & formatting ────────────────────────────────────────────

    /** JS Math.round: halves round toward +∞ (-2.5 → -2); NaN becomes 0. */
    fun jsRound(v: Double): Long {
        if (v.isNaN()) return 0
        val f = floor(v)
        return (if (v - f >= 0.5) f + 1 else f).toLong()
    }

    // ── Core allocation: Largest Remainder Method ────────────────────

    /**
     * weights = (id, weight) pairs → splits. Each id gets
     * floor(total*w/sum); leftover paise go to the largest remainders
     * (tie-break: lower id). Throws if total weight <= 0.
     */
    @Throws(MoneyError::class)
    fun splitByWeights(totalPaise: Long, weights: List<Pair<String, Double>>): List<Split> {
        if (weights.isEmpty()) return emptyList()
        val sum = weights.sumOf { it.second }
        if (sum <= 0) throw MoneyError("Total weight must be positive")

        class Row(val id: String, var base: Double, val remainder: Double)
        val rows = weights.map { (id, w) ->
            val exact = (totalPaise * w) / sum
            // The remainder is totalPaise*w mod sum. Rows are ranked by it because it is
            // proportional to the fractional part of the exact share.
            Row(id, floor(exact), ((totalPaise * w) % sum))
        }
        var allocated = 0.0
        for (r in rows) allocated += r.base
        // The bases are floors of exact shares, so leftover is a whole number from 0 up to one
        // less than the number of rows.
        val leftover = (totalPaise - allocated).toInt()

        // Largest remainder first; tie-break lower id (deterministic).
        val order = rows.sortedWith { a, b ->
            val d = b.remainder.compareTo(a.remainder)   // JS: b.remainder - a.remainder
            when {
                d != 0 -> d
                // Ties go to the lower id, so equal remainders always break the same way whatever
                // the input order.
                a.id.compareTo(b.id) < 0 -> -1
                else -> 1
            }
        }
        // Each leftover paisa goes to the next row in remainder order. Example: 100 paise over
        // three equal weights gives bases 33+33+33, so leftover is 1 and it goes to the largest
        // remainder, ties broken by the lower id.
        for (i in 0 until leftover) order[i].base += 1
        // Rows were mutated through the sorted view, but the result follows the input order of
        // weights.
        return rows.map { Split(it.id, it.base.toLong()) }          // back to [original] order
    }

    /** Equal split across ids (weight 1 each). */
    @Throws(MoneyError::class)
    fun splitEqual(totalPaise: Long, ids: List<String>): List<Split> =
        splitByWeights(totalPaise, ids.map { it to 1.0 })

    /** Percent split: entries = (id, pct) pairs, pct out of 100. */
    @Throws(MoneyError::class)
    fun splitPercent(totalPaise: Long, entries: List<Pair<String, Double>>): List<Split> =
        splitByWeights(totalPaise, entries.map { (id, pct) -> id to jsRound(pct * 100).toDouble() })

    /**
     * Exact split: amounts are taken as given.
     * We still assert the invariant because a wrong split silently corrupts everything.
     */
    @Throws(MoneyError::class)
    fun splitExact(totalPaise: Long, entries: List<Pair<String, Long>>): List<Split> {
        val splits = entries.map { (id, p) -> Split(id, p) }
        assertSplitsSumTo(totalPaise, splits, "exact")
        return splits
    }

    /** Adjustment split: equal base, then ± adjustments. adjustments = { id: signedPaise }. */
    @Throws(MoneyError::class)
    fun splitAdjustment(totalPaise: Long, ids: List<String>, adjustments: Map<String, Long>): List<Split> {
        val base = splitEqual(totalPaise, ids)
        // Ids missing from adjustments keep their equal share. The check below throws unless the
        // adjustments net to zero.
        val out = base.map { Split(it.participantId, it.valuePaise + (adjustments[it.participantId] ?: 0L)) }
        assertSplitsSumTo(totalPaise, out, "adjustment")
        return out
    }

    /**
     * Assert an expense's recorded splits reconcile to its amount; throws
     * MoneyError otherwise.
     */
    @Throws(MoneyError::class)
    fun assertSplitsSumTo(totalPaise: Long, splits: List<Split>, label: String = "split") {
        var total = 0L
        for (s in splits) total += s.valuePaise
        if (total != totalPaise) {
            throw MoneyError("$label does not sum to its total: got $total paise, expected $totalPaise.")
        }
    }

    // ── Balances ─────────────────────────────────────────────────────────

    /**
     * Compute per-participant net balances + the invariant check.
     * Returns { id: netPaise } where:
     *   + positive = you are OWED money (you paid/contributed more than your share)
     *   - negative = you OWE money
     *
     * Invariant enforced: sum(nets) == 0 exactly. If it doesn't hold,
     * something in the data is wrong — we throw rather than show wrong balances.
     */
    @Throws(MoneyError::class)
    fun computeNets(
        participantIds: List<String>,
        expenses: List<NetExpense>,      // deleted ones are skipped
        contributions: List<NetContribution>,
        settlements: List<NetSettlement>,
    ): LinkedHashMap<String, Long> {
        // LinkedHashMap keeps participant display order for the UI.
        val paid = LinkedHashMap<String, Long>()
        val owed = LinkedHashMap<String, Long>()
        for (id in participantIds) { paid[id] = 0L; owed[id] = 0L }
        fun add(map: MutableMap<String, Long>, id: String, amt: Long) {
            map[id] = (map[id] ?: 0L) + amt
        }

        // Contributions into the kitty: payer is owed, the kitty is owed LESS below.
        var totalContributed = 0L
        for (c in contributions) {
            add(paid, c.participantId, c.amountPaise)
            totalContributed += c.amountPaise
        }

        // Expenses
        var fromKittyTotal = 0L
        for (exp in expenses) {
            // Deleted expenses count neither as paid nor as owed.
            if (exp.deleted) continue
            if (exp.fromKitty) {
                fromKittyTotal += exp.amountPaise
                // For a from-kitty expense, the relevant "payer" is the kitty, not a participant.
            } else {
                for (pb in exp.paidBy) add(paid, pb.participantId, pb.amountPaise)
            }
            for (s in exp.splits) add(owed, s.participantId, s.valuePaise)
        }

        // KITTY pseudo-row: owed by everyone (contributions), owes from fromKitty expenses.
        val nets = LinkedHashMap<String, Long>()
        for (id in participantIds) {
            val pb = paid[id] ?: 0L
            val ow = owed[id] ?: 0L
            nets[id] = pb - ow
        }
        if (totalContributed > 0 || fromKittyTotal > 0) {
            // A positive value means the kitty is owed money, because it paid for more than was
            // contributed. The row is added only when the kitty was used, so trips without it show
            // no KITTY entry.
            nets[KITTY] = fromKittyTotal - totalContributed
        }

        // Settlements: payer now square (+amt), receiver now short (-amt).
        for (st in settlements) {
            // A settlement raises the payer's net and lowers the receiver's, so the pair still
            // sums to zero.
            add(nets, st.fromParticipantId, st.amountPaise)
            add(nets, st.toParticipantId, -st.amountPaise)
        }

        var sum = 0L
        for (v in nets.values) sum += v
        // Because splits reconcile to their amounts and payers to theirs, any nonzero sum means
        // the inputs are inconsistent.
        if (sum != 0L) {
            throw MoneyError("Balance invariant violated: nets sum to $sum paise, expected 0. " +
                "An expense is missing, double-counted, or a split does not sum to its total.")
        }
        return nets
    }

    /**
     * Simplify debts (greedy): creditors ↔ debtors minimal-ish transfers.
     * Deterministic: sort descending, ties resolved by input order.
     */
    fun simplifyDebts(nets: Map<String, Long>): List<Transfer> {
        class Amt(val id: String, var amt: Long)

        // In these nets a negative value is the side that pays in each Transfer, and a positive
        // value is the side that receives.
        val debtors = nets.entries.filter { it.value < 0 }
            .map { Amt(it.key, -it.value) }.sortedByDescending { it.amt }
        val creditors = nets.entries.filter { it.value > 0 }
            .map { Amt(it.key, it.value) }.sortedByDescending { it.amt }

        val transfers = ArrayList<Transfer>()
        var i = 0; var j = 0
        while (i < debtors.size && j < creditors.size) {
            // Each step pays the smaller of the two amounts, so it zeroes at least one side and
            // the loop ends within debtors+creditors steps. If the nets do not sum to zero, the
            // larger side is left with a remainder that gets no transfer.
            val pay = min(debtors[i].amt, creditors[j].amt)
            if (pay > 0) transfers.add(Transfer(debtors[i].id, creditors[j].id, pay))
            debtors[i].amt -= pay
            creditors[j].amt -= pay
            if (debtors[i].amt == 0L) i++
            if (creditors[j].amt == 0L) j++
        }
        return transfers
    }

    /**
     * Pairwise-netted debts A→B derived from raw transactions, largest amount
     * first. Expenses with several payers are apportioned with allocateMatrix,
     * so every transaction sums exactly to its total (no rounding loss).
     */
    fun directDebts(
        expenses: List<NetExpense>,
        contributions: List<NetContribution>,
        settlements: List<NetSettlement>,
    ): List<Transfer> {
        val net = LinkedHashMap<String, LinkedHashMap<String, Long>>()   // net.get(debtor)[creditor]
        fun addDebt(debtor: String, creditor: String, amt: Long) {
            // Self-debts and zero amounts are dropped, so they never create an empty pair.
            if (debtor == creditor || amt == 0L) return
            val mm = net.getOrPut(debtor) { LinkedHashMap() }
            mm[creditor] = (mm[creditor] ?: 0L) + amt
        }

        for (exp in expenses) {
            if (exp.deleted) continue
            if (exp.fromKitty) {
                for (s in exp.splits) addDebt(s.participantId, KITTY, s.valuePaise)
                continue
            }
            if (exp.paidBy.size == 1) {
                val payer = exp.paidBy[0].participantId
                for (s in exp.splits) addDebt(s.participantId, payer, s.valuePaise)
            } else {
                val matrix = allocateMatrix(exp.splits, exp.paidBy, exp.amountPaise)
                for ((debtor, row) in matrix) for ((payerId, amt) in row) addDebt(debtor, payerId, amt)
            }
        }

        // Contributions: the kitty owes the contributor.
        for (c in contributions) addDebt(KITTY, c.participantId, c.amountPaise)
        // Settlements: existing debt retired — creditor's debt to debtor goes DOWN by amt.
        for (st in settlements) addDebt(st.toParticipantId, st.fromParticipantId, st.amountPaise)

        // Pairwise netting: a→b and b→a collapse.
        val out = ArrayList<Transfer>()
        val seen = HashSet<String>()
        for (a in net.keys.toList()) {
            for (b in (net[a]!!.keys.toList())) {
                // The order-independent key makes each unordered pair produce at most one
                // transfer.
                val key = if (a < b) "$a|$b" else "$b|$a"
                if (seen.contains(key)) continue
                seen.add(key)
                val ab = net[a]?.get(b) ?: 0L
                val ba = net[b]?.get(a) ?: 0L
                val diff = ab - ba
                when {
                    diff > 0 -> out.add(Transfer(a, b, diff))
                    diff < 0 -> out.add(Transfer(b, a, -diff))
                }
            }
        }
        // Sorting is stable, so equal amounts keep the order in which pairs were first seen.
        return out.sortedByDescending { it.amountPaise }
    }

    /**
     * Apportion each debtor's share across the payers in proportion to what
     * each paid: owe[debtor][payer] = floor(share * paid / total), then the
     * leftover paise one at a time by largest remainder, then to any payer
     * still owed. Sums reconcile exactly.
     */
    fun allocateMatrix(
        splits: List<Split>,
        payers: List<Payer>,
        totalPaise: Long,
    ): LinkedHashMap<String, LinkedHashMap<String, Long>> {
        val owe = LinkedHashMap<String, LinkedHashMap<String, Long>>()   // owe.get(debtor)[payer]
        val slice = LinkedHashMap<String, Long>()
        val paid = LinkedHashMap<String, Long>()
        for (pb in payers) paid[pb.participantId] = pb.amountPaise

        for (s in splits) {
            val row = LinkedHashMap<String, Long>()
            owe[s.participantId] = row
            var assigned = 0L
            for (pb in payers) {
                // floorDiv rounds toward -∞, so negative products still floor consistently.
                // Example: share 50 with one payer's 70 out of 100 gives 35.
                val base = Math.floorDiv(s.valuePaise * pb.amountPaise, totalPaise)
                row[pb.participantId] = base
                assigned += base
                // paid tracks the credit each payer still has to absorb, so pass A never pushes a
                // payer past what they paid.
                paid[pb.participantId] = paid[pb.participantId]!! - base
            }
            // The slice is the leftover paise of this debtor's share that are not yet assigned to
            // any payer.
            slice[s.participantId] = s.valuePaise - assigned
        }

        // Second pass: distribute slice leftover by largest remainder of paise residue.
        data class Cell(val d: String, val p: String, val rem: Long)   // rem = ((d*paid[p]) % total)
        val cells = splits.flatMap { s ->
            payers.map { pb ->
                Cell(s.participantId, pb.participantId, jsMod(s.valuePaise * pb.amountPaise, totalPaise))
            }
        }.sortedByDescending { it.rem }

        // Pass A: each cell with slice left and payer credit left gets +1.
        for (c in cells) {
            if (slice[c.d]!! <= 0) continue
            if (paid[c.p]!! <= 0) continue
            owe[c.d]!![c.p] = owe[c.d]!![c.p]!! + 1
            slice[c.d] = slice[c.d]!! - 1
            paid[c.p] = paid[c.p]!! - 1
        }
        // Pass B: any slice still left goes to the first payer that still has credit;
        // throws NoSuchElementException when no payer has credit left.
        for (d in slice.keys.toList()) {
            while (slice[d]!! > 0) {
                // first throws NoSuchElementException when no payer has credit left.
                val p = paid.keys.first { paid[it]!! > 0 }
                owe[d]!![p] = owe[d]!![p]!! + 1
                slice[d] = slice[d]!! - 1
                paid[p] = paid[p]!! - 1
            }
        }
        return owe
    }

    // ── JS parseFloat() / String() ───────────────────────────────────────

    /** JS parseFloat: parses the leading number of [s]; 0.0 where JS would give NaN. */
    fun jsParseFloat(s: String): Double {
        val match = Regex("^\\s*[+-]?(\\d+\\.?\\d*(e[+-]?\\d+)?|\\.\\d+(e[+-]?\\d+)?)", RegexOption.IGNORE_CASE)
            .find(s) ?: return 0.0
        val v = match.value.trim().toDoubleOrNull() ?: return 0.0
        if (v.isNaN()) return 0.0
        // Adding 0.0 turns -0.0 into 0.0.
        return v + 0.0
    }

    /** JS String(number): integral values below 1e21 print without a fraction. */
    fun jsNum(v: Double): String {
        // The abs bound keeps toLong in range. 1e21 and larger print with an exponent, as in JS.
        if (v == floor(v) && abs(v) < 1E21) {
            return v.toLong().toString()
        }
        return v.toString()
    }

    /** JS % (remainder with sign of dividend), same as Kotlin %. */
    fun jsMod(a: Long, b: Long): Long = a % b

}
