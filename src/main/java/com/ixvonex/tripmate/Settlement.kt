/*
 * Records one participant paying another an amount in paise.
 */
package com.ixvonex.tripmate

data class Settlement(
    val id: String, val fromParticipantId: String, val toParticipantId: String,
    val amountPaise: Long, val method: String, val note: String?,
    val createdBy: String, val createdAt: Long,
) {
    /**
     * Keeps only payer, payee and amount, dropping method, note and metadata.
     */
    fun net(): NetSettlement = NetSettlement(fromParticipantId, toParticipantId, amountPaise)
}
