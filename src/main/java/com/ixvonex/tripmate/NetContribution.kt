/*
 * One participant's paise paid into the kitty, as the balance code reads it.
 */
package com.ixvonex.tripmate

data class NetContribution(val participantId: String, val amountPaise: Long)
