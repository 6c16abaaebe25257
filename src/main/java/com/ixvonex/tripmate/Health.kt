package com.ixvonex.tripmate

/**
 * The verdict on a trip: a score, a word for it, notes, and how many are unsettled.
 */
data class Health(
    val score: Int,
    val word: String,
    val notes: List<Note>,
    val unsettled: Int,
)
