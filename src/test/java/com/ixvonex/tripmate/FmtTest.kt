/*
 * Pins the formatting helpers on fixed inputs. Amounts are held in paise, so each money case
 * divides by one hundred and groups the rupees the Indian way, with a zero fraction dropped unless
 * decimals are forced. Rupee text is parsed back to paise or refused with null, and elapsed
 * milliseconds become short relative labels.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Fmt: en-IN money, rupees typed in, and "time ago". */
class FmtTest {
    @Test fun moneyUsesIndianGrouping() {
        assertEquals("₹0", Fmt.money(0))
        assertEquals("₹0.05", Fmt.money(5))
        assertEquals("₹999", Fmt.money(99900))
        assertEquals("₹1,500", Fmt.money(150000))
        assertEquals("₹1,500.50", Fmt.money(150050))
        assertEquals("₹1,23,456.78", Fmt.money(12345678))
        // A round rupee amount prints no fraction; grouping is three digits, then pairs.
        assertEquals("₹12,34,56,789", Fmt.money(123456789_00))
        assertEquals("₹1,000.00", Fmt.money(100000, decimals = true))
        // With decimals off, the fifty paise are dropped, not rounded up to ₹1,501.
        assertEquals("₹1,500", Fmt.money(150050, decimals = false))
        assertEquals("−₹500", Fmt.signed(-50000))
        assertEquals("+₹500", Fmt.signed(50000))
    }

    @Test fun rupeesToPaiseReadsAndRefuses() {
        assertEquals(12345678L, Fmt.rupeesToPaise("₹1,23,456.78"))
        assertEquals(160000L, Fmt.rupeesToPaise("1600"))
        assertEquals(400000L, Fmt.rupeesToPaise(" 4,000 "))
        assertEquals(50L, Fmt.rupeesToPaise(".5"))
        assertEquals(500L, Fmt.rupeesToPaise("5."))
        // This amount is accepted and the one a rupee above it is refused, which marks the upper
        // limit of what is read.
        assertEquals(1125899906842623_00L, Fmt.rupeesToPaise("1125899906842623"))
        // Also refused: empty or blank text, a lone point or symbol, signs, exponents, more than
        // two decimals, two points and stray letters.
        for (bad in listOf("", "  ", ".", "₹", "1.234", "-5", "+5", "1e3", "1.2.3", "12a", "1125899906842624"))
            assertNull(bad, Fmt.rupeesToPaise(bad))
    }

    @Test fun timeAgoSteps() {
        val now = 1_000_000_000_000L
        fun ago(secs: Long) = Fmt.timeAgo(now - secs * 1000, now)
        val day = 86_400L
        assertEquals("just now", ago(44))
        // A time in the future reads as just now, not as a negative age.
        assertEquals("just now", ago(-600))
        assertEquals("5m ago", ago(5 * 60 + 59))
        assertEquals("59m ago", ago(3599))
        assertEquals("1h ago", ago(3600))
        assertEquals("23h ago", ago(day - 1))
        assertEquals("yesterday", ago(day))
        assertEquals("2d ago", ago(2 * day))
        assertEquals("29d ago", ago(29 * day))
        // Months count as thirty days, so 359 days is still 11 months and 360 days is a year.
        assertEquals("1mo ago", ago(30 * day))
        assertEquals("11mo ago", ago(359 * day))
        assertEquals("1y ago", ago(360 * day))
    }
}
