/*
 * Paints a one-page summary of a trip onto a fixed-size bitmap and hands it back as PNG bytes.
 * make takes its figures from stats(bundle), then draws from top to bottom with a running y
 * coordinate: a header band with an optional logo, the trip name and detail line, a total tile,
 * three stat tiles, up to four category bars and a footer. The two local helpers share one Paint
 * and set its style and colour on every call, so no earlier call's settings carry over.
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
import java.io.ByteArrayOutputStream

/**
 * A shareable picture of a trip: its name and dates, what was spent in all and per traveller, and
 * the top categories. Drawn on a 1080x1350 canvas and saved as a PNG.
 */
object Postcard {
    /**
     * W and H are the bitmap's pixel size. L and RIGHT are the left and right edges that every row
     * lines up to, which leaves a content width of 920.
     */
    private const val W = 1080
    private const val H = 1350
    private const val L = 80f
    private const val RIGHT = 1000f

    private val NAVY = Color.parseColor("#1b3f95")
    private val GREEN = Color.parseColor("#2e9b3a")
    private val INK = Color.parseColor("#16213a")
    private val MUTED = Color.parseColor("#6b7690")
    private val LINE = Color.parseColor("#e3e8ef")
    private val TILE = Color.parseColor("#f2f5fb")

    fun make(context: Context, bundle: TripBundle): Made {
        val t = bundle.trip
        val s = stats(bundle)
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        fun text(str: String, x: Float, y: Float, bold: Boolean, size: Float, color: Int,
                 align: Paint.Align = Paint.Align.LEFT, maxWidth: Float = RIGHT - L) {
            p.typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            p.textSize = size
            p.color = color
            p.textAlign = align
            p.style = Paint.Style.FILL
            // drawText draws a single line, so newlines become spaces. Text that is too wide loses
            // one character at a time until it fits with "…" appended, and it never shrinks below
            // one character plus the ellipsis.
            var shown = str.replace('\n', ' ')
            if (p.measureText(shown) > maxWidth) {
                while (shown.length > 1 && p.measureText("$shown…") > maxWidth) shown = shown.dropLast(1)
                shown = "$shown…"
            }
            c.drawText(shown, x, y, p)
        }

        fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float = 0f) {
            p.style = Paint.Style.FILL
            p.color = color
            c.drawRoundRect(RectF(x, y, x + w, y + h), radius, radius, p)
        }

        // Background and header band with the logo.
        rect(0f, 0f, W.toFloat(), H.toFloat(), Color.WHITE)
        rect(0f, 0f, W.toFloat(), 200f, NAVY)
        rect(0f, 200f, W.toFloat(), 8f, GREEN)
        // A missing or undecodable logo leaves hx at the margin, so the title text moves left into
        // its place.
        val logo = runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.tripmate_pic) }.getOrNull()
        var hx = L
        if (logo != null) {
            c.drawBitmap(logo, null, RectF(L, 40f, L + 120f, 160f), p)
            hx = L + 145f
        }
        text("TripMate", hx, 105f, true, 52f, Color.WHITE)
        text("Travel Together, Settle Easily", hx, 148f, false, 28f, Color.parseColor("#c9d6f2"))

        // Trip name and its line of details.
        var y = 300f
        text(t.name, L, y, true, 64f, INK)
        y += 60f
        val sub = listOfNotNull(
            dateRange(t),
            t.destination,
            "${t.active.size} traveller${if (t.active.size == 1) "" else "s"}",
        ).joinToString(" · ")
        text(sub, L, y, false, 32f, MUTED)

        // The total spent.
        y += 70f
        rect(L, y, RIGHT - L, 190f, TILE, 28f)
        rect(L, y, 10f, 190f, GREEN)
        text("Spent in all", L + 40f, y + 62f, false, 30f, MUTED)
        text(Fmt.money(s.total), L + 40f, y + 150f, true, 78f, INK)

        // Per traveller, a day, and how many expenses.
        y += 220f
        val tiles = listOf(
            "Per traveller" to Fmt.money(s.perTraveller),
            "A day" to Fmt.money(s.dailyAverage),
            "Expenses" to "${s.count}",
        )
        // Three tiles with two 24 px gaps share the 920 px width: (920 - 48) / 3 ≈ 290.7 px each.
        val tw = (RIGHT - L - 2 * 24f) / 3
        tiles.forEachIndexed { i, (label, value) ->
            val tx = L + i * (tw + 24f)
            rect(tx, y, tw, 150f, TILE, 24f)
            text(label, tx + 28f, y + 52f, false, 26f, MUTED, maxWidth = tw - 40f)
            text(value, tx + 28f, y + 115f, true, 42f, INK, maxWidth = tw - 40f)
        }

        // The top categories with a bar each.
        y += 220f
        // Categories with no spending are dropped. The first four of the remaining ones are kept,
        // in the order stats returns them.
        val top = s.cats.filter { it.paise > 0 }.take(4)
        if (top.isNotEmpty()) {
            text("Where the money went", L, y, true, 36f, INK)
            y += 24f
            rect(L, y, RIGHT - L, 3f, LINE)
            y += 64f
            top.forEach { cs ->
                val cat = category(cs.id)
                val share = pct(cs.paise, s.total)
                text("${cat.icon} ${cat.label}", L, y, true, 32f, INK, maxWidth = 360f)
                // The bar sits 24 px above the text baseline so that it lines up with the label
                // beside it.
                rect(460f, y - 24f, 340f, 22f, LINE, 11f)
                // share is read as a percentage of the 340 px track, so a share of 25 fills 85 px.
                rect(460f, y - 24f, 340f * share / 100, 22f, NAVY, 11f)
                // With right alignment, x = RIGHT is where the text ends, so the amounts line up
                // on the right margin.
                text(Fmt.money(cs.paise), RIGHT, y, true, 32f, INK, Paint.Align.RIGHT, maxWidth = 180f)
                y += 70f
            }
        }

        text("Made with TripMate", W / 2f, H - 60f, false, 26f, MUTED, Paint.Align.CENTER)

        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect. The bitmap is recycled right
        // after encoding, and only the byte array leaves this method.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        return Made("${Texts.fileName(t.name)}-postcard.png", "image/png", out.toByteArray())
    }
}
