package com.ixvonex.tripmate

// One shared expense: who put money in, and who it was for.
data class Expense(
    val id: String,
    val description: String,
    val category: String,
    val dateISO: String,
    val amountPaise: Long,
    val fromKitty: Boolean,            // paid out of the shared trip fund
    val paidBy: List<Payer>,           // who funded it
    val splitType: String,
    val splits: List<Split>,           // who the bill is for
    val createdBy: String,
    val createdAt: Long,
    val updatedBy: String?,
    val updatedAt: Long?,
    val deleted: Boolean,              // soft delete
    val receiptPath: String?,          // path of an optional receipt
    val fuel: FuelInfo? = null,
) { fun net() = NetExpense(amountPaise, fromKitty, paidBy, splits, deleted) }
