package com.ixvonex.tripmate

/** A planned settlement step. */
data class Transfer(val from: String, val to: String, val amountPaise: Long)
