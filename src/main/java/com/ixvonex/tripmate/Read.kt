/*
 * Turns loosely typed maps, whose values are Any?, into the app's model objects: trips with their
 * participants, expenses, contributions, settlements, activity entries, comments, plan items and
 * places. Every builder reads its fields through the small helpers str, long and bool. Those
 * helpers cast each value and fall back to null, 0 or false when the value is absent or has
 * another type. Nested lists such as participants, paidBy and splits go through maps, so each
 * entry is decoded on its own. The two sort helpers then order decoded plan items and expenses for
 * display.
 */
package com.ixvonex.tripmate

/** Defensively decode Firebase maps into typed models. Unknown/missing
 *  fields never crash — they fall back to safe defaults. */
object Read {
    /**
     * A value of another type gives null rather than a converted string, so a stored number 5 does
     * not become "5".
     */
    fun str(v: Any?): String? = v as? String
    /**
     * Any Number is converted with toLong, so 12.9 reads as 12; a missing or non-numeric value
     * reads as 0, the same as a stored 0.
     */
    fun long(v: Any?): Long = (v as? Number)?.toLong() ?: 0L
    /**
     * Unlike long, an absent or non-numeric value stays null here.
     */
    fun longOrNull(v: Any?): Long? = (v as? Number)?.toLong()
    /**
     * Only the Boolean true counts; the string "true" or the number 1 reads as false.
     */
    fun bool(v: Any?): Boolean = v == true

    /**
     * A non-list value gives an empty list, and elements that are not maps are dropped; the keys
     * of the kept maps are not checked to be strings.
     */
    @Suppress("UNCHECKED_CAST")
    fun maps(v: Any?): List<Map<String, Any?>> =
        (v as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

    /**
     * Budgets keep only positive amounts, so a stored 0 or a negative value reads as no budget.
     * Category budget entries with a non-string key or a non-numeric amount are dropped, and a
     * blank destination becomes null.
     */
    fun trip(id: String, m: Map<String, Any?>) = Trip(
        id = id,
        name = str(m["name"]).orEmpty(),
        startDate = str(m["startDate"]),
        endDate = str(m["endDate"]),
        createdBy = str(m["createdBy"]).orEmpty(),
        memberUids = (m["memberUids"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        participants = maps(m["participants"]).map(::participant),
        kittyEnabled = bool(m["kittyEnabled"]),
        kittyHolderParticipantId = str(m["kittyHolderParticipantId"]),
        archived = bool(m["archived"]),
        createdAt = long(m["createdAt"]),
        destination = str(m["destination"])?.takeIf { it.isNotBlank() },
        budgetPaise = (m["budgetPaise"] as? Number)?.toLong()?.takeIf { it > 0 },
        categoryBudgets = (m["categoryBudgets"] as? Map<*, *>).orEmpty().entries
            .mapNotNull { (k, v) -> val n = (v as? Number)?.toLong(); if (k is String && n != null && n > 0) k to n else null }
            .toMap(),
        cover = str(m["cover"]),
        transport = str(m["transport"]),
        stay = str(m["stay"]),
    )

    /**
     * A missing id or name becomes an empty string, and a participant stored without the active
     * flag reads as inactive.
     */
    fun participant(m: Map<String, Any?>): Participant {
        // Fields not modelled explicitly are kept in extra.
        val known = setOf("id", "name", "uid", "upiId", "active", "addedBy", "addedAt")
        return Participant(
            id = str(m["id"]).orEmpty(),
            name = str(m["name"]).orEmpty(),
            uid = str(m["uid"]),
            upiId = str(m["upiId"]),
            active = bool(m["active"]),
            addedBy = str(m["addedBy"]).orEmpty(),
            addedAt = long(m["addedAt"]),
            extra = m.filterKeys { it !in known },
        )
    }

    /**
     * Payer and split entries without a participantId are kept with an empty id, not dropped. A
     * missing updatedAt stays null, while a missing createdAt becomes 0.
     */
    fun expense(id: String, m: Map<String, Any?>) = Expense(
        id = id,
        description = str(m["description"]).orEmpty(),
        category = str(m["category"]) ?: "misc",
        dateISO = str(m["dateISO"]).orEmpty(),
        amountPaise = long(m["amountPaise"]),
        fromKitty = bool(m["fromKitty"]),
        paidBy = maps(m["paidBy"]).map { Payer(str(it["participantId"]).orEmpty(), long(it["amountPaise"])) },
        splitType = str(m["splitType"]) ?: "equal",
        splits = maps(m["splits"]).map { Split(str(it["participantId"]).orEmpty(), long(it["valuePaise"])) },
        createdBy = str(m["createdBy"]).orEmpty(),
        createdAt = long(m["createdAt"]),
        updatedBy = str(m["updatedBy"]),
        updatedAt = (m["updatedAt"] as? Number)?.toLong(),
        deleted = bool(m["deleted"]),
        receiptPath = str(m["receiptPath"]),
        fuel = (m["fuel"] as? Map<String, Any?>)?.let {
            // Litres and odometer values of 0 or below become null, and the whole FuelInfo is kept
            // only when its empty property is false; otherwise fuel is null.
            FuelInfo(
                litresMl = (it["litresMl"] as? Number)?.toLong()?.takeIf { n -> n > 0 },
                odometerKm = (it["odometerKm"] as? Number)?.toLong()?.takeIf { n -> n > 0 },
                station = str(it["station"]),
            ).takeIf { f -> !f.empty }
        },
    )

    fun contribution(id: String, m: Map<String, Any?>) = Contribution(
        id = id, participantId = str(m["participantId"]).orEmpty(), amountPaise = long(m["amountPaise"]),
        dateISO = str(m["dateISO"]).orEmpty(), createdBy = str(m["createdBy"]).orEmpty(), createdAt = long(m["createdAt"]),
    )

    /**
     * Method falls back to "other" when it is absent or not a string, while note stays null.
     */
    fun settlement(id: String, m: Map<String, Any?>) = Settlement(
        id = id, fromParticipantId = str(m["fromParticipantId"]).orEmpty(), toParticipantId = str(m["toParticipantId"]).orEmpty(),
        amountPaise = long(m["amountPaise"]), method = str(m["method"]) ?: "other",
        note = str(m["note"]), createdBy = str(m["createdBy"]).orEmpty(), createdAt = long(m["createdAt"]),
    )

    fun activity(id: String, m: Map<String, Any?>) = Activity(
        id = id, actorUid = str(m["actorUid"]).orEmpty(), action = str(m["action"]).orEmpty(),
        targetType = str(m["targetType"]).orEmpty(), targetId = str(m["targetId"]),
        summary = str(m["summary"]).orEmpty(), at = long(m["at"]),
    )

    fun comment(id: String, m: Map<String, Any?>) = Comment(
        id = id, authorUid = str(m["authorUid"]).orEmpty(), text = str(m["text"]).orEmpty(), createdAt = long(m["createdAt"]),
    )

    /**
     * A blank time or place becomes null, so sortPlan treats a blank time as "99:99". For example,
     * an item at "09:30" sorts before an untimed item on the same day.
     */
    fun plan(id: String, m: Map<String, Any?>) = PlanItem(
        id = id, dateISO = str(m["dateISO"]).orEmpty(),
        time = str(m["time"]).orEmpty().ifBlank { null },
        title = str(m["title"]).orEmpty(), note = str(m["note"]).orEmpty(),
        kind = str(m["kind"]) ?: "other",
        place = str(m["place"]).orEmpty().ifBlank { null },
        done = bool(m["done"]), createdBy = str(m["createdBy"]).orEmpty(), createdAt = long(m["createdAt"]),
    )

    /**
     * The rating is truncated to Int and clamped to 0..5, so a stored 7 reads as 5 and a missing
     * rating reads as 0.
     */
    fun place(id: String, m: Map<String, Any?>) = Place(
        id = id, name = str(m["name"]).orEmpty(), note = str(m["note"]).orEmpty(),
        kind = str(m["kind"]) ?: "see",
        rating = long(m["rating"]).toInt().coerceIn(0, 5),
        visited = bool(m["visited"]), addedBy = str(m["addedBy"]).orEmpty(), createdAt = long(m["createdAt"]),
    )

    // Trip-day order, not order entered: by date, then time (items without a
    // time go last within their day), then creation time.
    fun sortPlan(l: List<PlanItem>): List<PlanItem> =
        l.sortedWith(compareBy({ it.dateISO }, { it.time ?: "99:99" }, { it.createdAt }))

    // Newest first by date, ties by createdAt (newest first).
    fun sortExpenses(l: List<Expense>): List<Expense> =
        l.sortedWith { a, b -> val dc = b.dateISO.compareTo(a.dateISO); if (dc != 0) dc else b.createdAt.compareTo(a.createdAt) }
}
