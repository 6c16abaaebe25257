package com.ixvonex.tripmate

/**
 * Keys match the values TripDoc.type uses. The second element is the display label.
 */
val DOC_TYPES = listOf(
    "ticket" to "Ticket",
    "hotel" to "Hotel booking",
    "id" to "ID",
    "insurance" to "Insurance",
    "booking" to "Reservation",
    "other" to "Other",
)
