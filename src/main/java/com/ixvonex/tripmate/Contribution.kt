package com.ixvonex.tripmate

/** A contribution of {@code amountPaise} by {@code participantId}. */
data class Contribution(
    val id: String,
    val participantId: String,
    val amountPaise: Long,
    val dateISO: String,
    val createdBy: String,
    val createdAt: Long,
) {
    /**
     * Keeps only the participant and amount in paise, dropping the id, date and creator fields.
     */
    fun net(): NetContribution = NetContribution(participantId, amountPaise)
}
