package com.ixvonex.tripmate

/** A net settlement edge: one participant owes another the given amount, in paise. */
data class NetSettlement(val fromParticipantId: String, val toParticipantId: String, val amountPaise: Long)
