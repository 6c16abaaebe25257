package com.ixvonex.tripmate

/**
 * UPI payment links: a upi:// URI, plus app-specific deep links, with the
 * amount pre-filled.
 */
object Upi {
    // name@bank
    private val VPA = Regex("^[\\w.\\-]{2,256}@[a-zA-Z]{2,64}$")

    fun valid(vpa: String): Boolean = VPA.matches(vpa.trim())

    /**
     * Works on UTF-8 bytes and keeps only ASCII letters, digits and -_.!~*'() as they are; any
     * other byte becomes %XX in upper-case hex. So a space becomes %20, not +, and "é" (two bytes)
     * becomes %C3%A9.
     */
    fun encode(s: String): String {
        val out = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so bytes above 0x7F are not negative
            // before the range check and the hex formatting.
            val c = b.toInt() and 0xff
            if (c < 0x80 && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"
                    .indexOf(c.toChar()) >= 0) {
                out.append(c.toChar())
            } else {
                out.append('%').append(String.format("%02X", c))
            }
        }
        return out.toString()
    }

    /** Everything after "upi://pay?" — shared by the URI and the deep links. */
    fun query(vpa: String, name: String, amountPaise: Long, note: String): String {
        // Unlike valid, this matches the address without trimming, so surrounding spaces fail
        // here; the address itself is inserted without encoding.
        require(VPA.matches(vpa)) { "Invalid UPI ID: $vpa" }
        val am = Texts.rupees(amountPaise)
        return "pa=$vpa&pn=${encode(name)}&am=$am&cu=INR&tn=${encode(note.take(50))}"
    }

    fun uri(vpa: String, name: String, amountPaise: Long, note: String): String =
        "upi://pay?" + query(vpa, name, amountPaise, note)

    /** GPay, PhonePe, Paytm, anything else. */
    fun apps(vpa: String, name: String, amountPaise: Long, note: String):
            List<Triple<String, String, String?>> {
        val q = query(vpa, name, amountPaise, note)
        return listOf(
            Triple("Google Pay", "tez://upi/pay?$q", "com.google.android.apps.nbu.paisa.user"),
            Triple("PhonePe", "phonepe://pay?$q", "com.phonepe.app"),
            Triple("Paytm", "paytmmp://pay?$q", "net.one97.paytm"),
            Triple("Other UPI app", "upi://pay?$q", null),
        )
    }

    fun copyText(vpa: String, amountPaise: Long): String =
        "$vpa  ${Texts.rupees(amountPaise)}"
}
