/*
 * Builds a trip by hand with two expenses, one kitty contribution and two settlements. It compares
 * the whole string from Texts.tripCsv against the expected CSV. The cases cover quoting of commas,
 * quotes and newlines, paise printed as rupees with two decimals, participant ids replaced by
 * names, and kitty entries.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Test

/** Texts.tripCsv: every section and row, CSV quoting, and rupees with two decimals. */
class TextsCsvTest {
    @Test fun csvRowsQuotingAndRupees() {
        val p = listOf(Participant("p1", "Asha", "u1", null, true, "u1", 0), Participant("p2", "Ravi, Jr", null, null, true, "u1", 0))
        val trip = Trip("t", "Goa \"26\"", null, null, "u1", listOf("u1"), p, true, "p1", false, 0)
        val expenses = listOf(
            Expense("e1", "Fish \"tea\"", "food", "2026-12-21", 12345, false,
                listOf(Payer("p1", 12340), Payer("gone", 5)), "exact", listOf(Split("p1", 12340), Split("p2", 5)),
                "u1", 0, null, null, false, null),
            Expense("e2", "Snacks\nlate", "food", "2026-12-20", 100, true, emptyList(), "equal",
                listOf(Split("p1", 50), Split("p2", 50)), "u1", 0, null, null, true, null),
        )
        val contributions = listOf(Contribution("c1", "p2", 500000, "2026-12-19", "u1", 0))
        val settlements = listOf(
            Settlement("s1", "p2", "p1", 7, "upi", null, "u1", 0),
            Settlement("s2", "KITTY", "p1", 100, "cash", "back, \"cash\"", "u1", 0),
        )
        // A field is quoted when it holds a comma, quote or newline, with inner quotes doubled. So
        // the payer field stays bare while the split field is quoted because of Ravi, Jr. The
        // unknown id gone is printed as is, and 12345 paise prints as 123.45. The from-kitty
        // expense names KITTY as payer, while a KITTY settlement prints as Kitty.
        val expected = listOf(
            "Trip,\"Goa \"\"26\"\"\"",
            "",
            "EXPENSES",
            "Date,Description,Category,Amount (₹),Paid by,Split between,From kitty,Deleted",
            "2026-12-21,\"Fish \"\"tea\"\"\",food,123.45,Asha:123.40 | gone:0.05,\"Asha:123.40 | Ravi, Jr:0.05\",no,no",
            "2026-12-20,\"Snacks\nlate\",food,1.00,KITTY,\"Asha:0.50 | Ravi, Jr:0.50\",yes,yes",
            "",
            "KITTY CONTRIBUTIONS",
            "Date,Who,Amount (₹)",
            "2026-12-19,\"Ravi, Jr\",5000.00",
            "",
            "SETTLEMENTS",
            "From,To,Amount (₹),Method,Note",
            "\"Ravi, Jr\",Asha,0.07,upi,",
            "Kitty,Asha,1.00,cash,\"back, \"\"cash\"\"\"",
        ).joinToString("\n")
        assertEquals(expected, Texts.tripCsv(trip, expenses, contributions, settlements))
        // A negative amount keeps its sign before the leading zero, so -5 paise prints as -0.05.
        assertEquals("-0.05", Texts.rupees(-5))
    }
}
