package com.ixvonex.tripmate

/**
 * A trip document — ticket, hotel booking, ID, insurance.
 */
data class TripDoc(
    val id: String,
    val title: String,
    val type: String,        // ticket | hotel | id | insurance | booking | other
    val file: String,
    val mime: String,
    val addedAt: Long,
)
