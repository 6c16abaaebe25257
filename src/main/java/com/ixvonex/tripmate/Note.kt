package com.ixvonex.tripmate

/** A note to show, with its level and text. */
data class Note(val level: Int, val text: String)
