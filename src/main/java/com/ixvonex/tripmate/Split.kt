/*
 * Pairs a participant id with that participant's amount in paise.
 */
package com.ixvonex.tripmate

data class Split(val participantId: String, val valuePaise: Long)
