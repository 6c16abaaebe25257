package com.ixvonex.tripmate

/**
 * Everything for one trip: the trip plus its expenses, contributions,
 * settlements, activity and comments.
 */
data class TripBundle(
    val trip: Trip,
    val expenses: List<Expense>,
    val contributions: List<Contribution>,
    val settlements: List<Settlement>,
    val activity: List<Activity> = emptyList(),
    val comments: Map<String, List<Comment>> = emptyMap(),
) {
    /**
     * Deleted expenses are dropped here, so neither nets nor transfers include them.
     */
    val live: List<Expense> get() = expenses.filter { !it.deleted }

    /** Per-participant net balances; a failure is returned rather than thrown. */
    fun nets(): Result<Map<String, Long>> = runCatching {
        // Every participant, active or not, is passed so balances from past records still count.
        Money.computeNets(
            participantIds = trip.participants.map { it.id },
            expenses = live.map { it.net() },
            contributions = contributions.map { it.net() },
            settlements = settlements.map { it.net() },
        )
    }

    /** Simplified debt transfers; empty if the nets can't be computed. */
    fun simplified(): List<Transfer> = nets().getOrNull()
        ?.let(Money::simplifyDebts)
        ?: emptyList()
}
