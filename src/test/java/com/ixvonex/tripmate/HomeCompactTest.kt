/*
 * Feeds paise amounts to compact and checks each unit switch along with its decimals.
 */
package com.ixvonex.tripmate

import com.ixvonex.tripmate.ui.compact
import org.junit.Assert.assertEquals
import org.junit.Test

/** Home's short "Spent" figure: full rupees below ₹10,000, then thousands, then lakhs. */
class HomeCompactTest {
    @Test fun compactSwitchesUnitsAtTenThousandAndOneLakh() {
        assertEquals("₹9,999", compact(999_900))
        assertEquals("₹1,500.50", compact(150_050))
        // 1,000,000 paise is ₹10,000, the first amount shown in thousands with one decimal. At ₹1
        // lakh it switches to L with two decimals, and from ₹10 lakh it uses one decimal.
        assertEquals("₹10.0k", compact(1_000_000))
        assertEquals("₹45.6k", compact(4_560_000))
        assertEquals("₹1.00L", compact(10_000_000))
        assertEquals("₹2.50L", compact(25_000_000))
        assertEquals("₹10.0L", compact(100_000_000))
        assertEquals("₹125.0L", compact(1_250_000_000))
    }
}
