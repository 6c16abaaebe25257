package com.ixvonex.tripmate

/** A trip with its members and participants. */
data class Trip(
    val id: String,
    val name: String,
    val startDate: String?,
    val endDate: String?,
    val createdBy: String,
    val memberUids: List<String>,
    val participants: List<Participant>,
    val kittyEnabled: Boolean,
    val kittyHolderParticipantId: String?,
    val archived: Boolean,
    val createdAt: Long,
    /** Optional trip overview details. */
    val destination: String? = null,
    val budgetPaise: Long? = null,
    /** Per-category budgets (category id -> amount). */
    val categoryBudgets: Map<String, Long> = emptyMap(),
    /** Optional cover image. */
    val cover: String? = null,
    /** Optional transport and stay details. */
    val transport: String? = null,
    val stay: String? = null,
) {
    /**
     * Inactive participants stay in the list so their past records still resolve by id.
     */
    val active: List<Participant> get() = participants.filter { it.active }

    /** Participant id of a uid, or null if the uid is null or not a member. */
    fun meId(uid: String?): String? {
        if (uid == null) return null
        // The first participant with a matching uid wins, so a duplicate uid resolves to the
        // earlier entry.
        return participants.firstOrNull { it.uid == uid }?.id
    }

    /**
     * "KITTY" is reserved and always maps to "Kitty"; an id not found among participants gives
     * "Someone" instead of failing.
     */
    fun nameOf(id: String): String =
        if (id == KITTY) "Kitty"
        else participants.firstOrNull { it.id == id }?.name ?: "Someone"
}
