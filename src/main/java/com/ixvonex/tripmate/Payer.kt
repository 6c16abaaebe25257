package com.ixvonex.tripmate

/** A participant and the amount they paid, in paise. */
data class Payer(val participantId: String, val amountPaise: Long)
