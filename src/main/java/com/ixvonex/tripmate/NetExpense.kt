/*
 * Expense input to the balance and debt code, which skips deleted expenses.
 */
package com.ixvonex.tripmate

data class NetExpense(
    val amountPaise: Long,
    val fromKitty: Boolean,
    val paidBy: List<Payer>,
    val splits: List<Split>,
    val deleted: Boolean,
)
