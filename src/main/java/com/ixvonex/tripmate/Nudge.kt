/*
 * Holds one nudge's key, channel, title and text, with an optional trip id and a tab defaulting to
 * overview.
 */
package com.ixvonex.tripmate

data class Nudge(
    val key: String,
    val channel: String,
    val title: String,
    val text: String,
    val tripId: String?,
    val tab: String = "overview",
)
