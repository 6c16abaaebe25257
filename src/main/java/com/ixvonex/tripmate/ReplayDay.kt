/*
 * Bundles one trip day's expenses, plan items, total and photo count.
 */
package com.ixvonex.tripmate

data class ReplayDay(
    val dateISO: String, val dayNo: Int, val total: Long,
    val expenses: List<Expense>, val plan: List<PlanItem>, val photoCount: Int,
)
