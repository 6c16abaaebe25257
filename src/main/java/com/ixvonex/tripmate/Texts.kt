/*
 * Builds the human-readable text the app shows, shares or exports for a trip: a group summary, a
 * personal summary, a CSV dump, date labels and a file name. The summaries take the settle-up
 * transfers and a name lookup from the caller. They total only non-deleted expenses and align
 * columns by padding each entry to the widest one. The CSV export writes expenses, kitty
 * contributions and settlements in that order, and it includes deleted expenses with a flag. The
 * date formatters read the mutable `style` on every call, so changing it affects all later output.
 */
package com.ixvonex.tripmate

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object Texts {

    // ── alignment ───────────────────────────────────────────────────────
    private fun padEnd(s: String, n: Int): String = if (s.length >= n) s else s + " ".repeat(n - s.length)
    private fun padStart(s: String, n: Int): String = if (s.length >= n) s else " ".repeat(n - s.length) + s

    // ── trip span: start/end dates, else distinct expense dates (min 1) ──
    private fun tripSpan(trip: Trip, expenses: List<Expense>): Pair<Int, Int> {
        // Counts active participants, but falls back to everyone when none are active: 0 active of
        // 4 gives 4.
        val people = trip.participants.count { it.active }.let { if (it > 0) it else null }
            ?: trip.participants.size
        if (trip.startDate != null && trip.endDate != null) {
            val s = runCatching { LocalDate.parse(trip.startDate) }.getOrNull()
            val e = runCatching { LocalDate.parse(trip.endDate) }.getOrNull()
            // Both dates must parse and the end must not be before the start. The count is
            // inclusive, so a start and end two days apart give 3 days. Otherwise the span is the
            // number of distinct non-deleted expense dates, with a minimum of 1.
            if (s != null && e != null && !e.isBefore(s)) {
                val days = (ChronoUnit.DAYS.between(s, e) + 1).toInt()
                return days to people
            }
        }
        val dates = expenses.filter { !it.deleted }.map { it.dateISO }.toSet()
        return maxOf(1, dates.size) to people
    }

    // ── per-category totals (for the summary) ───────────────────────────
    data class CatTotal(val id: String, val label: String, val paise: Long)
    fun categoryTotals(expenses: List<Expense>): List<CatTotal> {
        val totals = HashMap<String, Long>()
        /**
         * Sums paise per category id, skipping deleted expenses.
         */
        for (e in expenses) if (!e.deleted) totals[e.category] = (totals[e.category] ?: 0) + e.amountPaise
        /**
         * The output follows CATEGORIES, so a category id not listed there is dropped. Zero totals
         * are removed and the rest are sorted largest first.
         */
        return CATEGORIES.map { c -> CatTotal(c.id, c.label, totals[c.id] ?: 0L) }
            .filter { it.paise > 0 }
            .sortedByDescending { it.paise }
    }

    // ── settle-up lines, aligned: "A → B  amount" ───────────────────────
    private fun transferLines(transfers: List<Transfer>, nameOf: (String) -> String): List<String> {
        // The early return keeps `rows` non-empty, so the `maxOf` calls below cannot throw on an
        // empty list.
        if (transfers.isEmpty()) return listOf("Everyone is settled up 🎉")
        data class Row(val from: String, val to: String, val amt: String, val refund: Boolean)
        val rows = transfers.map { t ->
            Row(if (t.from == KITTY) "Kitty" else nameOf(t.from), nameOf(t.to), Fmt.money(t.amountPaise), t.from == KITTY)
        }
        val wf = rows.maxOf { it.from.length }
        val wt = rows.maxOf { it.to.length }
        val wa = rows.maxOf { it.amt.length }
        // Names are left-aligned and amounts right-aligned, so every arrow and amount lines up.
        return rows.map { r ->
            padEnd(r.from, wf) + " → " + padEnd(r.to, wt) + "  " + padStart(r.amt, wa) +
                if (r.refund) "  (refund)" else ""
        }
    }

    // ── full summary ────────────────────────────────────────────────────
    fun fullSummary(
        trip: Trip, expenses: List<Expense>, transfers: List<Transfer>,
        nameOf: (String) -> String,
    ): String {
        val live = expenses.filter { !it.deleted }
        val total = live.sumOf { it.amountPaise }
        // Receives all expenses because tripSpan filters out deleted ones itself.
        val (days, people) = tripSpan(trip, expenses)
        // Divides the live total by the head count before rounding with Money.jsRound: 1000 paise
        // among 3 people gives 333.33… before rounding. When people is 0 the result is 0.
        val perHead = if (people > 0) Money.jsRound(total.toDouble() / people) else 0L
        val cats = categoryTotals(expenses)

        // Both widths are 0 when there are no categories, and the category block below is then
        // skipped.
        val labelW = maxOf(cats.maxOfOrNull { it.label.length } ?: 0, 0)
        val amtW = maxOf(cats.maxOfOrNull { Fmt.money(it.paise).length } ?: 0, 0)

        val lines = mutableListOf<String>()
        lines.add("🧾 ${trip.name} — ${days} ${if (days == 1) "day" else "days"}, ${people} ${if (people == 1) "person" else "people"}")
        lines.add("Total ${Fmt.money(total)}  |  Per head ${Fmt.money(perHead)}")
        if (cats.isNotEmpty()) {
            lines.add("")
            for (c in cats) lines.add(padEnd(c.label, labelW) + "  " + padStart(Fmt.money(c.paise), amtW))
        }
        lines.add("")
        // The header counts every transfer, including kitty refunds.
        lines.add("Settle up (${transfers.size} ${if (transfers.size == 1) "transfer" else "transfers"}):")
        lines.addAll(transferLines(transfers, nameOf))
        return lines.joinToString("\n")
    }

    // ── personal summary ────────────────────────────────────────────────
    fun mySummary(
        trip: Trip, participantId: String, netPaise: Long,
        transfers: List<Transfer>, nameOf: (String) -> String,
    ): String {
        // Keeps only the transfers where this participant pays or receives.
        val mine = transfers.filter { it.from == participantId || it.to == participantId }
        val lines = mutableListOf<String>()
        lines.add("🧾 ${trip.name} — ${nameOf(participantId)}")
        when {
            // A positive net means others owe this participant, a negative one that they owe,
            // shown as a positive amount.
            netPaise > 0 -> lines.add("You are owed ${Fmt.money(netPaise)}.")
            netPaise < 0 -> lines.add("You owe ${Fmt.money(-netPaise)}.")
            else -> lines.add("You are settled up.")
        }
        if (mine.isNotEmpty()) {
            lines.add("")
            for (t in mine) {
                // The other party is the payee when this participant pays; otherwise it is "Kitty"
                // or the payer's name.
                val other = if (t.from == participantId) nameOf(t.to) else if (t.from == KITTY) "Kitty" else nameOf(t.from)
                lines.add((if (t.from == participantId) "Pay" else "Collect from") + " $other: ${Fmt.money(t.amountPaise)}")
            }
        }
        return lines.joinToString("\n")
    }

    // ── CSV export ──────────────────────────────────────────────────────
    private fun esc(field: String): String {
        // A field containing a quote, comma or newline is wrapped in quotes with inner quotes
        // doubled, so a"b becomes "a""b". Any other field is left as it is.
        if (Regex("[\",\n]").containsMatchIn(field)) return "\"" + field.replace("\"", "\"\"") + "\""
        return field
    }
    private fun row(cells: List<String>): String = cells.joinToString(",") { esc(it) }
    /**
     * Shifts paise two places into rupees with exactly two decimals: 12345 gives "123.45" and -5
     * gives "-0.05".
     */
    fun rupees(paise: Long): String = BigDecimal.valueOf(paise).movePointLeft(2).setScale(2).toPlainString()

    fun tripCsv(trip: Trip, expenses: List<Expense>, contributions: List<Contribution>, settlements: List<Settlement>): String {
        // Falls back to the raw id when no participant has that id.
        fun nm(id: String): String = if (id == KITTY) "Kitty" else trip.participants.firstOrNull { it.id == id }?.name ?: id
        val out = mutableListOf<String>()
        out.add("Trip," + esc(trip.name))
        out.add("")
        out.add("EXPENSES")
        out.add(row(listOf("Date", "Description", "Category", "Amount (₹)", "Paid by", "Split between", "From kitty", "Deleted")))
        // Deleted expenses are written as well and marked "yes" in the last column.
        for (e in expenses) {
            out.add(row(listOf(
                e.dateISO, e.description, e.category, rupees(e.amountPaise),
                if (e.fromKitty) "KITTY" else e.paidBy.joinToString(" | ") { "${nm(it.participantId)}:${rupees(it.amountPaise)}" },
                e.splits.joinToString(" | ") { "${nm(it.participantId)}:${rupees(it.valuePaise)}" },
                if (e.fromKitty) "yes" else "no", if (e.deleted) "yes" else "no",
            )))
        }
        out.add("")
        out.add("KITTY CONTRIBUTIONS")
        out.add(row(listOf("Date", "Who", "Amount (₹)")))
        for (c in contributions) out.add(row(listOf(c.dateISO, nm(c.participantId), rupees(c.amountPaise))))
        out.add("")
        out.add("SETTLEMENTS")
        out.add(row(listOf("From", "To", "Amount (₹)", "Method", "Note")))
        for (s in settlements) {
            // A missing note becomes an empty cell.
            out.add(row(listOf(nm(s.fromParticipantId), nm(s.toParticipantId), rupees(s.amountPaise), s.method, s.note ?: "")))
        }
        return out.joinToString("\n")
    }

    // ── date style ──────────────────────────────────────────────────────
    var style: String = "dmy" // dmy | mdy | num

    /**
     * Keyed by `style`; an unknown style falls back to the "dmy" entry at the call sites.
     */
    private val DATE = mapOf(
        "dmy" to DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH),
        "mdy" to DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH),
        "num" to DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH),
    )
    private val DAY = mapOf(
        "dmy" to DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH),
        "mdy" to DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH),
        "num" to DateTimeFormatter.ofPattern("EEE, dd/MM", Locale.ENGLISH),
    )

    /**
     * Only the first ten characters are parsed, so a timestamp with a time part still formats by
     * its date. Unparseable input is returned unchanged.
     */
    fun date(iso: String): String = runCatching {
        LocalDate.parse(iso.take(10)).format(DATE[style] ?: DATE["dmy"])
    }.getOrDefault(iso)

    // "Today" / "Yesterday" relative to [today], otherwise a short day label
    // in the current style; unparseable input is returned unchanged.
    fun dayLabel(iso: String, today: LocalDate = LocalDate.now()): String {
        val d = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
        // Future dates give a negative count and, like dates two or more days back, fall through
        // to the formatted label. Unlike `date`, the whole string must parse.
        return when (ChronoUnit.DAYS.between(d, today)) {
            0L -> "Today"
            1L -> "Yesterday"
            else -> d.format(DAY[style] ?: DAY["dmy"])
        }
    }

    // ── filesystem-safe file name ───────────────────────────────────────
    fun fileName(tripName: String): String {
        // Removes every character except ASCII letters, digits, underscore, space and hyphen, then
        // trims. "Goa & Back" becomes "Goa  Back" with the double space kept.
        val cleaned = tripName.replace(Regex("[^A-Za-z0-9_ -]"), "").trim()
        // A name with nothing left, such as one made only of emoji, becomes "Trip".
        return if (cleaned.isEmpty()) "Trip" else cleaned
    }

    // ── tiny formatters ──────────────────────────────────────────────────
    fun count(n: Int, one: String, many: String = one + "s"): String = "$n " + if (n == 1) one else many
}
