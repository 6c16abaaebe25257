/*
 * Defines a set of line icons as ImageVectors built from compact SVG path strings on a 24-unit
 * grid. Each public property's getter calls make. On first use for a name, make rewrites the path
 * text through spaced into a separator-normalized form, parses it with PathParser and builds one
 * stroke-only path. Later reads return the vector held in the shared cache. Icons differ only in
 * path data and stroke width, and kitty reuses the wallet vector.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object Ic {
    /**
     * Keyed by the name given to make, and a name keeps whatever vector was built first for it, so
     * every icon needs its own name.
     */
    private val cache = HashMap<String, ImageVector>()

    /** Re-emits SVG path data with single spaces between commands, numbers and arc flags. */
    internal fun spaced(d: String): String {
        val o = StringBuilder()
        var i = 0
        // Holds the last command letter seen; numbers that follow without a new letter are parsed
        // under it, as SVG allows for repeated argument groups.
        var cmd = ' '
        // Only spaces and commas count as separators here; any other non-letter character reaches
        // num.
        fun skip() { while (i < d.length && (d[i] == ' ' || d[i] == ',')) i++ }
        fun num(): String {
            skip()
            val s = i
            if (i < d.length && (d[i] == '-' || d[i] == '+')) i++
            var dot = false
            // A sign can only start a number and a second dot ends it, so "9-7" reads as 9 then
            // -7, and ".5.5" reads as .5 then .5.
            while (i < d.length) {
                if (d[i].isDigit()) { i++; continue }
                if (d[i] == '.' && !dot) { dot = true; i++; continue }
                break
            }
            return d.substring(s, i)
        }
        fun flag(): String {
            skip()
            // Each flag is taken as one character with no separator needed, because compact SVG
            // often packs flags against the next number; at end of input it yields 0.
            return if (i < d.length) d[i++].toString() else "0"
        }
        while (true) {
            skip()
            if (i >= d.length) break
            val c = d[i]
            // Any letter starts a new command and is copied through at once, so commands with no
            // arguments, like z, still appear in the output.
            if (c.isLetter()) {
                o.append(c).append(' '); i++; cmd = c
                continue
            }
            // Z takes no arguments, so any stray non-letter after it is dropped one character at a
            // time.
            when (cmd) {
                'Z', 'z' -> i++
                'A', 'a' -> {
                    // Example from the search icon: "a7 7 0 100-14" yields 7, 7, 0, then flags 1
                    // and 0, then 0 and -14.
                    repeat(3) { o.append(num()).append(' ') }   // rx ry xaxis
                    o.append(flag()).append(' ').append(flag()).append(' ') // flags
                    repeat(2) { o.append(num()).append(' ') }   // x y
                }
                else -> {
                    val n = num()
                    // When nothing numeric was read, one character is skipped so the loop always
                    // advances instead of spinning on the same position.
                    if (n.isEmpty() || n == "-" || n == "+") { i++; continue }
                    o.append(n).append(' ')
                }
            }
        }
        // Drops the trailing space left after the last token.
        return o.toString().trim()
    }

    /**
     * Viewport and size are both 24, so path coordinates map one unit per dp; since results are
     * cached by name, only the first call's path and stroke for a name take effect.
     */
    private fun make(name: String, d: String, stroke: Float = 1.9f): ImageVector =
        cache.getOrPut(name) {
            ImageVector.Builder(
                name,
                24.dp,
                24.dp,
                24f,
                24f
            ).addPath(
                PathParser().parsePathString(spaced(d)).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ).build()
        }

    // Navigation & actions
    val home get() = make("home", "M3 11l9-7 9 7M5 10v10h5v-6h4v6h5V10")
    val trips get() = make("trips", "M4 8h16v12H4zM9 8V5h6v3M4 13h16")
    val plus get() = make("plus", "M12 5v14M5 12h14", stroke = 2.3f)
    val insights get() = make("insights", "M5 20V12M12 20V5M19 20v-7")
    val more get() = make("more", "M5 6h14M5 12h14M5 18h14")
    val back get() = make("back", "M15 6l-6 6 6 6", stroke = 2.1f)
    val close get() = make("close", "M6 6l12 12M18 6L6 18", stroke = 2.1f)
    val next get() = make("next", "M9 6l6 6-6 6", stroke = 2.1f)
    val down get() = make("down", "M6 9l6 6 6-6", stroke = 2.1f)
    val check get() = make("check", "M5 12l4 4 10-10", stroke = 2.4f)
    val search get() = make("search", "M11 18a7 7 0 100-14 7 7 0 000 14zM20 20l-4-4")
    val moon get() = make("moon", "M20.5 13.5A8.5 8.5 0 1110.5 3.5a6.5 6.5 0 0010 10z")
    val sun get() = make("sun", "M12 4v2M12 18v2M4 12h2M18 12h2M6.3 6.3l1.4 1.4M16.3 16.3l1.4 1.4M6.3 17.7l1.4-1.4M16.3 7.7l1.4-1.4M12 16a4 4 0 100-8 4 4 0 000 8z")
    val share get() = make("share", "M12 3v12M7 8l5-5 5 5M5 14v6h14v-6")
    /**
     * Each h.01 draws an almost zero-length segment; with round caps and the heavy 3.2 stroke it
     * shows as a round dot.
     */
    val dots get() = make("dots", "M12 5h.01M12 12h.01M12 19h.01", stroke = 3.2f)

    // People & places
    val people get() = make("people", "M9 11a3 3 0 100-6 3 3 0 000 6zM3 20a6 6 0 0112 0M16 11a3 3 0 100-6M21 20a6 6 0 00-4-5.6")
    val person get() = make("person", "M12 12a4 4 0 100-8 4 4 0 000 8zM4 21a8 8 0 0116 0")
    val pin get() = make("pin", "M12 21s-7-6-7-11a7 7 0 0114 0c0 5-7 11-7 11zM12 12.5a2.5 2.5 0 100-5 2.5 2.5 0 000 5z")
    val calendar get() = make("calendar", "M4 6h16v14H4zM4 10h16M8 3v4M16 3v4")
    val camera get() = make("camera", "M4 8h4l2-3h4l2 3h4v11H4zM12 17a3.5 3.5 0 100-7 3.5 3.5 0 000 7z")

    // Wallet & documents
    val wallet get() = make("wallet", "M4 7h15v12H4zM4 7l12-3v3M15 13h2")
    val settle get() = make("settle", "M5 12h14M13 6l6 6-6 6")
    val swap get() = make("swap", "M7 4L3 8l4 4M3 8h14M17 20l4-4-4-4M21 16H7")
    val bolt get() = make("bolt", "M13 3L4 14h7l-1 7 9-11h-7z")
    val warn get() = make("warn", "M12 4l9 16H3zM12 10v4M12 17v.5")
    val alert get() = make("alert", "M12 3a9 9 0 100 18 9 9 0 000-18zM12 8v5M12 16v.5")
    val clock get() = make("clock", "M12 21a9 9 0 100-18 9 9 0 000 18zM12 7v5l3 2")
    val doc get() = make("doc", "M6 3h8l4 4v14H6zM14 3v4h4M9 12h6M9 16h6")
    val download get() = make("download", "M12 4v11M7 10l5 5 5-5M5 20h14")
    val upload get() = make("upload", "M12 20V9M7 14l5-5 5 5M5 4h14")
    val link get() = make("link", "M10 14a4 4 0 005.7 0l3-3a4 4 0 00-5.7-5.7l-1 1M14 10a4 4 0 00-5.7 0l-3 3a4 4 0 005.7 5.7l1-1")

    // Actions & magic
    val edit get() = make("edit", "M4 20h4L19 9l-4-4L4 16zM13 7l4 4")
    val trash get() = make("trash", "M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13")
    val archive get() = make("archive", "M3 5h18v4H3zM5 9v11h14V9M10 13h4")
    val hide get() = make("hide", "M3 3l18 18M10.6 5.1A10 10 0 0122 12a13 13 0 01-2.6 3.4M6.6 6.6A13 13 0 002 12s4 7 10 7a9.6 9.6 0 004.1-.9")
    val gear get() = make("gear", "M12 15a3 3 0 100-6 3 3 0 000 6zM19 12a7 7 0 00-.1-1.3l2-1.5-2-3.4-2.3 1a7 7 0 00-2.3-1.3L14 3h-4l-.3 2.5a7 7 0 00-2.3 1.3l-2.3-1-2 3.4 2 1.5a7 7 0 000 2.6l-2 1.5 2 3.4 2.3-1a7 7 0 002.3 1.3L10 21h4l.3-2.5a7 7 0 002.3-1.3l2.3 1 2-3.4-2-1.5c.1-.4.1-.9.1-1.3z")
    val info get() = make("info", "M12 3a9 9 0 100 18 9 9 0 000-18zM12 11v6M12 7.5v.5")
    val logout get() = make("logout", "M15 4h4v16h-4M10 8l-4 4 4 4M6 12h11")
    val heart get() = make("heart", "M12 20s-8-5-8-11a4.5 4.5 0 018-2.8A4.5 4.5 0 0120 9c0 6-8 11-8 11z")
    val receipt get() = make("receipt", "M6 3h12v18l-3-2-3 2-3-2-3 2zM9 8h6M9 12h6")
    val target get() = make("target", "M12 21a9 9 0 100-18 9 9 0 000 18zM12 16a4 4 0 100-8 4 4 0 000 8zM12 12h.01")
    val qr get() = make("qr", "M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4zM14 14h2v2h-2zM18 14h2M14 18h2M18 18h2v2")
    val copy get() = make("copy", "M8 8h12v12H8zM4 16V4h12")
    /**
     * Returns the same cached vector as wallet rather than building a separate entry.
     */
    val kitty get() = wallet

    // Trip-type glyphs
    val food get() = make("food", "M7 3v8M5 3v5a2 2 0 004 0V3M7 11v10M17 3c-2 1-3 4-3 7h3v11")
    val fuel get() = make("fuel", "M5 20V5a1 1 0 011-1h7a1 1 0 011 1v15M4 20h11M5 10h9M14 8l3 2v7a1.5 1.5 0 003 0V9l-2-3")
    val hotel get() = make("hotel", "M3 18V7M3 13h18v5M21 18v-5M7 13v-3h5v3")
    val car get() = make("car", "M5 16l1.5-5h11L19 16M4 16h16v3H4zM7 19v1M17 19v1")
    val ticket get() = make("ticket", "M4 7h16v4a2 2 0 000 2v4H4v-4a2 2 0 000-2zM14 7v10")
    val bag get() = make("bag", "M5 8h14l-1 12H6zM9 8V6a3 3 0 016 0v2")
    val toll get() = make("toll", "M8 20L10 4M16 20L14 4M12 7v2M12 12v2M12 17v2")
    val coffee get() = make("coffee", "M5 9h11v5a5 5 0 01-10 0zM16 10h2a2 2 0 010 4h-2M8 3v3M12 3v3")
    val star get() = make("star", "M12 3l2.5 5.5L20 9l-4 4 1 6-5-3-5 3 1-6-4-4 5.5-.5z")
    val medical get() = make("medical", "M9 4h6v5h5v6h-5v5H9v-5H4V9h5z")
    val phone get() = make("phone", "M8 3h8v18H8zM11 18h2")
    val box get() = make("box", "M4 8l8-4 8 4v8l-8 4-8-4zM4 8l8 4 8-4M12 12v8")
    val glass get() = make("glass", "M6 4h12l-1 15a2 2 0 01-2 2H9a2 2 0 01-2-2zM6.6 9h10.8")
}
