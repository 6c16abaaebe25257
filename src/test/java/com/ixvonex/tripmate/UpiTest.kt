package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Upi.encode's safe set and escapes, and the query Upi.query builds. */
class UpiTest {
    @Test fun encodeKeepsOnlyTheSafeSet() {
        // Letters, digits and -_.!~*'() pass through unchanged.
        assertEquals("AZaz09-_.!~*'()", Upi.encode("AZaz09-_.!~*'()"))
        // ₹ becomes its three UTF-8 bytes, and a space becomes %20 rather than +.
        assertEquals("Goa%20trip%20%E2%82%B9%26%2B%2F%3D%3F%25%40", Upi.encode("Goa trip ₹&+/=?%@"))
    }

    @Test fun queryCarriesPayeeAmountAndNote() {
        // Parameters come in the order pa, pn, am, cu, tn; 123,405 paise is sent as 1234.05.
        assertEquals("pa=asha.k@okicici&pn=Asha%20K&am=1234.05&cu=INR&tn=Dinner%20at%20Baga",
            Upi.query("asha.k@okicici", "Asha K", 123405, "Dinner at Baga"))
        // The note is cut to 50 characters before encoding, so a multi-byte one stays whole.
        assertEquals("%E2%82%B9".repeat(50), Upi.query("asha@ybl", "A", 5, "₹".repeat(60)).substringAfter("&tn="))
        // 5 paise is sent as 0.05.
        assertTrue(Upi.query("asha@ybl", "A", 5, "x").contains("&am=0.05&"))
        // valid() trims spaces, but query does not, as the next line shows.
        assertTrue(Upi.valid(" asha@ybl "))
        // query throws rather than encoding a payee like these two.
        assertThrows(IllegalArgumentException::class.java) { Upi.query(" asha@ybl", "A", 5, "") }
        assertThrows(IllegalArgumentException::class.java) { Upi.query("asha@ybl1", "A", 5, "") }
    }
}
