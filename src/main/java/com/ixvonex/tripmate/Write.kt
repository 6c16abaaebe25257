/*
 * Turns payers, splits and an expense's fields into plain maps of strings, numbers, booleans and
 * nested lists, with amounts kept as Long paise. expenseData calls payers and splits to nest one
 * map per participant, and its linkedMapOf keeps the keys in the listed order.
 */
package com.ixvonex.tripmate

// Plain maps for writing an expense; amounts stay integer paise.
object Write {
    fun payers(l: List<Payer>): List<Map<String, Any>> =
        l.map { mapOf("participantId" to it.participantId, "amountPaise" to it.amountPaise) }

    fun splits(l: List<Split>): List<Map<String, Any>> =
        l.map { mapOf("participantId" to it.participantId, "valuePaise" to it.valuePaise) }

    fun expenseData(
        description: String, category: String, dateISO: String, amountPaise: Long,
        fromKitty: Boolean, paidBy: List<Payer>, splitType: String, splits: List<Split>,
    ): Map<String, Any> = linkedMapOf(
        "description" to description,
        "category" to category,
        "dateISO" to dateISO,
        "amountPaise" to amountPaise,
        "fromKitty" to fromKitty,
        "paidBy" to payers(paidBy),
        "splitType" to splitType,
        "splits" to splits(splits),
    )
}
