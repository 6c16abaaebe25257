/*
 * Carries one snapshot of trip spending totals, per-day and per-category amounts; nullable fields
 * may be absent.
 */
package com.ixvonex.tripmate

data class Stats(
    val total: Long,
    val count: Int,
    val byDay: List<Pair<String, Long>>, // day, amount
    val today: Long,
    val dailyAverage: Long,
    val perTraveller: Long,
    val largest: Expense?,
    val cats: List<CatSpend>,
    val projected: Long?,
    val budget: Long?,
    val kittyLeft: Long?,
)
