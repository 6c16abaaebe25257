package com.ixvonex.tripmate

import kotlin.math.abs

// Money and text formatting. All money is integer paise; ₹ is the only display currency.
// Display uses en-IN digit grouping: 1,23,456.78  |  1,23,456.00  |  ₹0
object Fmt {
    private fun group(n: Long): String {
        val s = n.toString()
        if (s.length <= 3) return s
        val last3 = s.takeLast(3)
        // Indian grouping keeps the last three digits, then pairs from the right: 1234567 gives
        // "12,34,567".
        val rest = s.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
        return "$rest,$last3"
    }

    // paise (Long) -> "₹1,23,456.78". Whole rupees show no ".00" unless decimals=true forces it.
    fun money(paise: Long, decimals: Boolean? = null): String {
        val total = abs(paise)
        val rupees = total / 100
        val paisePart = total % 100
        // With null, decimals show only when there are paise: 150000 gives ₹1,500 and 150050 gives
        // ₹1,500.50.
        val showDecimals = decimals ?: (paisePart != 0L)
        return "₹" + group(rupees) + if (showDecimals) ".${paisePart.toString().padStart(2, '0')}" else ""
    }

    // +₹500 / −₹500 / ₹0
    fun signed(paise: Long): String =
        if (paise == 0L) "₹0" else (if (paise > 0) "+" else "−") + money(abs(paise))

    // "you are owed ₹500" / "you owe ₹500" / "settled up".
    fun netPhrase(paise: Long): String = when {
        paise > 0 -> "you are owed ${money(paise)}"
        paise < 0 -> "you owe ${money(-paise)}"
        else -> "settled up"
    }

    // "<name> is owed ₹500" / "<name> owes ₹500" / "<name> is settled".
    fun balancePhrase(name: String, paise: Long): String = when {
        paise > 0 -> "$name is owed ${money(paise)}"
        paise < 0 -> "$name owes ${money(-paise)}"
        else -> "$name is settled"
    }

    // Human "2d ago" / "just now".
    fun timeAgo(ms: Long, now: Long = System.currentTimeMillis()): String {
        // Future timestamps clamp to zero, so they read "just now".
        val secs = maxOf(0L, (now - ms) / 1000)
        if (secs < 45) return "just now"
        val mins = maxOf(1L, secs / 60)
        if (mins < 60) return "${mins}m ago"
        val hours = mins / 60
        if (hours < 24) return "${hours}h ago"
        val days = hours / 24
        if (days == 1L) return "yesterday"
        if (days < 30) return "${days}d ago"
        // A month counts as 30 days and a year as 12 of those (360 days).
        val months = days / 30
        if (months < 12) return "${months}mo ago"
        return "${months / 12}y ago"
    }

    // Typed rupees -> integer paise. Accepts "₹1,23,456.78", "1600", " 4,000 ". Returns null when the
    // input is empty, too large or not a valid amount; never guesses.
    fun rupeesToPaise(input: String): Long? {
        val clean = input.replace("₹", "").replace(",", "").replace(Regex("\\s+"), "")
        if (clean.isEmpty() || clean == ".") return null
        // At most two decimals and no sign: "1.234" and "-5" return null instead of being rounded.
        if (!Regex("^\\d*\\.?\\d{0,2}$").matches(clean)) return null
        val parts = clean.split(".")
        val intPart = parts[0]
        val fracPart = if (parts.size > 1) parts[1] else ""
        // Over 50 bits returns null, since 2^50 rupees times 100 still fits in a Long.
        val rupees = if (intPart.isEmpty()) 0L else intPart.toBigInteger().let { if (it.bitLength() > 50) return null else it.toLong() }
        // Pads the fraction to two digits: ".5" gives 50 paise, and no fraction gives 0.
        val paise = (fracPart + "00").take(2).toLong()
        return rupees * 100 + paise
    }
}
