/*
 * Builds a trip report as a PDF entirely in memory and returns it as a Made holding a file name,
 * the MIME type and the bytes. Everything happens inside make, whose local helper functions share
 * one Paint, the current page and canvas, a page counter and a vertical cursor y. Each section
 * draws at y and then moves it down. Before drawing a row, a section calls need, which may finish
 * the current page with its footer and open a fresh one whose header resets y. The first newPage
 * must run before any drawing, and footerAndBreak must close the last page before the document is
 * written out.
 */
package com.ixvonex.tripmate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/**
 * Generates the trip-report PDF. Page geometry: a 1240x1754 canvas scaled down to an
 * A4 page, header on every page, content 70..1170, a new page starts once content
 * would run past y=1644, footer at 1706. Sections: title + sub-line, 3-up summary
 * tiles, who-paid-what table, category breakdown, kitty section, settle-up + recorded
 * payments, full expense history, total row.
 *
 * Text is rendered with android.graphics.pdf.PdfDocument. The header layout:
 *   0..150        navy band
 *   15..135       the 120x120 logo bitmap at x 70..190
 *   75            "TripMate" white 46 bold
 *   115           "Travel Together, Settle Easily" #c9d6f2 24
 *   150..156      green rule
 */
object Pdf {

    // page canvas: A4 as 1240x1754 units; content column
    private const val W = 1240f
    private const val H = 1754f
    private const val L = 70f
    private const val RIGHT_EDGE = 1170f

    // canvas units to PDF points on the 596x842 page
    private const val SCALE = 0.48006454f

    /**
     * The colours are parsed once, when the object is first initialised, and shared by every call
     * to make.
     */
    private val NAVY = Color.parseColor("#1b3f95")
    private val GREEN = Color.parseColor("#2e9b3a")
    private val INK = Color.parseColor("#16213a")
    private val MUTED = Color.parseColor("#6b7690")
    private val LINE = Color.parseColor("#e3e8ef")
    private val RED = Color.parseColor("#d64545")
    private val ORANGE = Color.parseColor("#e0801a")

    /**
     * meUid only decides which participant row gets the "(you)" suffix. s (b.live) feeds the
     * totals, tiles, balances and expense list, while the category breakdown reads b.expenses.
     */
    fun make(context: Context, b: TripBundle, meUid: String?): Made {
        val t = b.trip
        val s = b.live
        // If decoding or scaling the logo throws, logo becomes null and the header places its text
        // at L instead of beside the image.
        val logo = runCatching {
            val raw = BitmapFactory.decodeResource(context.resources, R.drawable.tripmate_pic)
            Bitmap.createScaledBitmap(raw, 160, 160, true)
        }.getOrNull()

        val doc = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var pageNo = 0
        // page and c are assigned only in newPage, so calling any drawing helper before the first
        // newPage throws UninitializedPropertyAccessException.
        lateinit var page: PdfDocument.Page
        lateinit var c: Canvas
        var y = 0f

        // Weights of 700 and above become bold and all others normal, so 600 and 500 look the
        // same. The helper changes the shared paint, which is why each draw sets its own font
        // first.
        fun font(weight: Int, size: Float, color: Int, align: Paint.Align) {
            paint.typeface = Typeface.create(
                Typeface.SANS_SERIF,
                if (weight >= 700) Typeface.BOLD else Typeface.NORMAL,
            )
            paint.textSize = size
            paint.color = color
            paint.textAlign = align
            paint.style = Paint.Style.FILL
        }

        /** Truncate with ellipsis to a target width in canvas px. */
        fun fit(text: String, maxWidth: Float): String {
            // fit measures with whatever font is set on paint, so font must run before it, as text
            // does.
            if (paint.measureText(text) <= maxWidth) return text
            var s = text
            // Characters are dropped one at a time until the text plus an ellipsis fits. At least
            // one character is always kept, so a very narrow maxWidth can still overflow.
            while (s.length > 1 && paint.measureText("$s…") > maxWidth) s = s.dropLast(1)
            return "$s…"
        }

        fun text(str: String, xPx: Float, yPx: Float, weight: Int, size: Float,
                 color: Int, align: Paint.Align = Paint.Align.LEFT, maxWidth: Float = 2000f) {
            // drawText renders a single line, so newlines are flattened to spaces before
            // measuring.
            val base = str.replace('\n', ' ')
            font(weight, size, color, align)
            c.drawText(fit(base, maxWidth), xPx, yPx, paint)
        }

        // rect takes a width and a height rather than right and bottom coordinates.
        fun rect(x: Float, y: Float, w: Float, h: Float, color: Int) {
            paint.style = Paint.Style.FILL
            paint.color = color
            c.drawRect(x, y, x + w, y + h, paint)
        }

        /** Draws the page background and header band, then moves y below it. */
        fun header() {
            rect(0f, 0f, W, H, Color.WHITE)
            // navy bar 150 tall, green rule below
            rect(0f, 0f, W, 150f, NAVY)
            var x = L
            if (logo != null) {
                c.drawBitmap(logo, null, RectF(70f, 15f, 190f, 135f), paint)
                x = 215f
            }
            text("TripMate", x, 75f, 900, 46f, Color.WHITE)
            text("Travel Together, Settle Easily", x, 115f, 500, 24f,
                Color.parseColor("#c9d6f2"))
            rect(0f, 150f, W, 6f, GREEN)
            y = 220f
        }

        // After finishPage the canvas c may not be drawn on until newPage replaces it.
        fun footerAndBreak() {
            // drawn on every page before a fresh one opens, and at the very end
            rect(L, 1669f, 1100f, 2f, LINE)
            text("TripMate · ${t.name}", L, 1706f, 400, 20f, MUTED, maxWidth = 800f)
            text("Page $pageNo", RIGHT_EDGE, 1706f, 600, 20f, MUTED, Paint.Align.RIGHT)
            doc.finishPage(page)
        }

        fun newPage() {
            // The first call has no open page to finish, so the footer is skipped.
            if (pageNo > 0) footerAndBreak()
            pageNo++
            val info = PdfDocument.PageInfo.Builder(596, 842, pageNo).create()
            page = doc.startPage(info)
            c = page.canvas
            c.scale(SCALE, SCALE) // draw in 1240-wide canvas units
            header()
        }

        /** Starts a new page when h more won't fit above 1644; true if it did. */
        fun need(h: Float): Boolean {
            // For example, with y=1620 and h=46 the row would end at 1666, past 1644, so a new
            // page opens and y becomes 220. The true result lets callers redraw column headings.
            if (y + h > 1644f) { newPage(); return true }
            return false
        }

        fun heading(title: String) {
            // Reserving 140 keeps a title from sitting alone at the bottom of a page. Afterwards y
            // has moved 56 below the title baseline.
            need(140f)
            text(title, L, y, 800, 32f, INK)
            y += 16f
            rect(L, y, 1100f, 2f, LINE)
            y += 40f
        }

        fun entHead() {
            text("Date", L, y, 700, 21f, MUTED)
            text("What", 240f, y, 700, 21f, MUTED)
            text("Paid by", 720f, y, 700, 21f, MUTED)
            text("Amount", RIGHT_EDGE, y, 700, 21f, MUTED, Paint.Align.RIGHT)
            y += 14f
            rect(L, y, 1100f, 2f, LINE)
            y += 36f
        }

        // ---------------------------------------------------------------- cover
        newPage()

        text(t.name, L, y, 800, 48f, INK, maxWidth = 1100f)
        y += 46f
        // The date range appears only when both dates are set.
        val range = if (t.startDate != null && t.endDate != null)
            "${Texts.date(t.startDate)} – ${Texts.date(t.endDate)}" else null
        // Null parts are dropped before joining. A trip with no dates, one active traveller and
        // not archived gives just "1 traveller".
        val sub = listOfNotNull(
            range,
            "${t.active.size} traveller${if (t.active.size == 1) "" else "s"}",
            if (t.archived) "archived" else null,
        ).joinToString(" · ")
        text(sub, L, y, 500, 26f, MUTED)
        y += 34f

        val today = LocalDate.now().toString()
        text("Made on ${Texts.date(today)}", L, y, 400, 22f, MUTED)
        y += 45f

        // summary tiles: 3-up
        val total = s.sumOf { it.amountPaise }
        // An empty active list yields 0 instead of dividing by zero. With 1000 paise and 3
        // travellers, jsRound receives 333.33….
        val each = if (t.active.isNotEmpty())
            Money.jsRound(total.toDouble() / t.active.size) else 0L
        val tiles = listOf(
            "Total spent" to Fmt.money(total),
            "Per head" to Fmt.money(each),
            "Expenses" to "${s.size}",
        )
        // Three tiles with 20-unit gaps share 1100 units: (1100 − 40) / 3 ≈ 353.33 each, starting
        // at x 70, about 443.33 and about 816.67.
        val tw = (1100f - (tiles.size - 1) * 20f) / tiles.size
        tiles.forEachIndexed { i, tile ->
            val tx = L + i * (tw + 20f)
            rect(tx, y, tw, 120f, Color.parseColor("#f2f5fb"))
            rect(tx, y, 6f, 120f, GREEN)
            text(tile.first, tx + 22f, y + 40f, 600, 22f, MUTED)
            text(tile.second, tx + 22f, y + 90f, 800, 38f, INK,
                maxWidth = tw - 36f)
        }
        y += 170f

        val paid = HashMap<String, Long>()
        val owed = HashMap<String, Long>()
        // Kitty contributions count as money paid by the contributor.
        for (ct in b.contributions) paid[ct.participantId] =
            (paid[ct.participantId] ?: 0L) + ct.amountPaise
        for (e in s) {
            // Payers of kitty-funded expenses are skipped, since that money is already counted
            // through contributions. Split shares are always added to owed, whatever funded the
            // expense.
            if (!e.fromKitty) for (p in e.paidBy)
                paid[p.participantId] = (paid[p.participantId] ?: 0L) + p.amountPaise
            for (sp in e.splits) owed[sp.participantId] =
                (owed[sp.participantId] ?: 0L) + sp.valuePaise
        }
        // inactive people stay on the sheet only if they paid something or have a share;
        // otherwise they are left off it.
        val inclPax = t.participants.filter {
            it.active ||
                (paid[it.id] ?: 0L) != 0L ||
                (owed[it.id] ?: 0L) != 0L
        }

        heading("Who paid what")
        text("Person", L, y, 700, 21f, MUTED)
        text("Paid", 710f, y, 700, 21f, MUTED, Paint.Align.RIGHT)
        text("Share", 930f, y, 700, 21f, MUTED, Paint.Align.RIGHT)
        text("Owed / owes", RIGHT_EDGE, y, 700, 21f, MUTED, Paint.Align.RIGHT)
        y += 40f
        // Rows are ordered by amount paid, highest first. Net is paid minus share: paid 5000 with
        // a share of 3000 shows +2000 in green.
        inclPax.sortedByDescending { paid[it.id] ?: 0L }.forEach { p ->
            need(46f)
            val pd = paid[p.id] ?: 0L
            val ow = owed[p.id] ?: 0L
            val net = pd - ow
            // The suffix needs a non-null uid equal to meUid, so a null meUid never marks anyone.
            text(p.name + if (p.uid != null && p.uid == meUid) " (you)" else "",
                L, y, 600, 25f, INK, maxWidth = 460f)
            text(Fmt.money(pd), 710f, y, 500, 24f, INK, Paint.Align.RIGHT)
            text(Fmt.money(ow), 930f, y, 500, 24f, INK, Paint.Align.RIGHT)
            text(if (net == 0L) "even" else Fmt.signed(net), RIGHT_EDGE, y, 800, 25f,
                if (net > 0) GREEN else if (net < 0) RED else MUTED, Paint.Align.RIGHT)
            y += 12f
            rect(L, y, 1100f, 1f, LINE)
            y += 34f
        }
        text("Paid includes money put into the kitty. + means they are owed, " +
                "− means they owe (before settle-up payments).",
            L, y, 400, 19f, MUTED, maxWidth = 1100f)
        y += 50f

        // category breakdown
        val cats = Texts.categoryTotals(b.expenses)
        if (cats.isNotEmpty()) {
            heading("Where the money went")
            cats.forEach { cc ->
                need(46f)
                // For example, 2500 of a 10000 total gives 25, so the bar is 90 of 360 units wide.
                // A zero total gives 0 percent.
                val pct = if (total > 0) Money.jsRound(cc.paise.toDouble() / total * 100)
                else 0L
                text("${category(cc.id).icon} ${cc.label}", L, y, 600, 25f, INK)
                rect(490f, y - 18f, 360f, 16f, Color.parseColor("#eef1f6"))
                // pct is a Long, so the bar width is computed as a float from 360f times pct.
                rect(490f, y - 18f, 360f * pct / 100, 16f, NAVY)
                text("$pct%", 870f, y, 600, 22f, MUTED)
                text(Fmt.money(cc.paise), RIGHT_EDGE, y, 800, 25f, INK, Paint.Align.RIGHT)
                y += 12f
                rect(L, y, 1100f, 1f, LINE)
                y += 34f
            }
            y += 20f
        }

        // kitty
        if (t.kittyEnabled) {
            // Left is simply collected minus spent and becomes negative when spending exceeds
            // contributions.
            val coll = b.contributions.sumOf { it.amountPaise }
            val spent = s.filter { it.fromKitty }.sumOf { it.amountPaise }
            heading("Kitty (shared pot)")
            text("Collected ${Fmt.money(coll)}  ·  Spent ${Fmt.money(spent)}  ·  " +
                    "Left ${Fmt.money(coll - spent)}", L, y, 600, 25f, ORANGE)
            y += 50f
        }

        // settle up
        heading("Settle up")
        // nets() yields a Result. On failure only the warning is drawn; on success the net
        // balances go to Money.simplifyDebts.
        b.nets().onFailure {
            text("The amounts do not add up, so settle-up is not shown. " +
                    "Please check the trip in the app.", L, y, 600, 23f, RED)
            y += 50f
        }.onSuccess { net ->
            val transfers = Money.simplifyDebts(net)
            if (transfers.isEmpty()) {
                text("Everyone is settled up.", L, y, 600, 25f, GREEN)
                y += 50f
            }
            transfers.forEach { tr ->
                need(46f)
                // A transfer whose source is KITTY is labelled as a refund out of the pot.
                val fromKitty = tr.from == KITTY
                text((if (fromKitty) "Kitty" else t.nameOf(tr.from)) +
                        "  →  ${t.nameOf(tr.to)}" + if (fromKitty) "  (refund)" else "",
                    L, y, 600, 25f, INK, maxWidth = 800f)
                text(Fmt.money(tr.amountPaise), RIGHT_EDGE, y, 800, 26f, NAVY,
                    Paint.Align.RIGHT)
                y += 44f
            }
        }
        // Recorded payments are listed whether or not the nets succeeded.
        if (b.settlements.isNotEmpty()) {
            y += 10f
            need(80f)
            text("Already paid", L, y, 700, 24f, MUTED)
            y += 40f
            b.settlements.forEach { st ->
                need(42f)
                text("${t.nameOf(st.fromParticipantId)} paid " +
                        "${t.nameOf(st.toParticipantId)} · ${st.method}",
                    L, y, 400, 23f, INK, maxWidth = 800f)
                text(Fmt.money(st.amountPaise), RIGHT_EDGE, y, 700, 23f, INK,
                    Paint.Align.RIGHT)
                y += 40f
            }
        }
        y += 20f

        // all expenses
        heading("All expenses (${s.size})")
        entHead()
        var striped = false
        var lastDate = ""
        // The shading flips each time the date differs from the previous row, so consecutive rows
        // with the same date share one band.
        s.forEachIndexed { i, e ->
            if (need(if (i == s.lastIndex) 126f else 46f)) entHead()
            if (e.dateISO != lastDate) { striped = !striped; lastDate = e.dateISO }
            // The band starts 30 units above the text baseline and is 44 tall, matching the row
            // advance.
            if (striped) rect(60f, y - 30f, 1120f, 44f, Color.parseColor("#f7f9fc"))
            // Everything from the last space onward is cut from the formatted date. Text with no
            // space is kept whole.
            text(Texts.date(e.dateISO).substringBeforeLast(' '), L, y, 500, 22f, INK)
            text("${category(e.category).icon} ${e.description.ifEmpty { "Untitled" }}",
                240f, y, 600, 22f, INK, maxWidth = 460f)
            // The payer column shows Kitty, the single payer's name, or a count when several
            // people paid.
            text(if (e.fromKitty) "Kitty"
                 else if (e.paidBy.size == 1) t.nameOf(e.paidBy[0].participantId)
                 else "${e.paidBy.size} people", 720f, y, 400, 22f, MUTED, maxWidth = 300f)
            text(Fmt.money(e.amountPaise), RIGHT_EDGE, y, 700, 23f, INK, Paint.Align.RIGHT)
            y += 44f
        }
        // total row
        need(70f)
        rect(L, y - 20f, 1100f, 3f, INK)
        y += 22f
        text("Total", L, y, 800, 28f, INK)
        text(Fmt.money(total), RIGHT_EDGE, y, 900, 30f, INK, Paint.Align.RIGHT)

        // This finishes the last page, which has to happen before writeTo.
        footerAndBreak() // stamps the last page

        val out = ByteArrayOutputStream()
        // The whole PDF is buffered in memory, and the document is closed once written.
        doc.writeTo(out)
        doc.close()
        return Made("${Texts.fileName(t.name)}.pdf", "application/pdf", out.toByteArray())
    }
}
