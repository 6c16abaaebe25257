/*
 * Turns trip bundles into one versioned JSON document and parses such a document back into
 * bundles. toJson builds one object per trip holding the trip fields, expenses, kitty
 * contributions, settlements, activity and comments keyed by target id. fromJson checks the
 * header, converts each trip's nested JSON into plain Kotlin maps through list, map and plain, and
 * passes those maps to the Read builders. It then rejects any bundle that fails its checks, so one
 * damaged trip stops the whole read.
 */
package com.ixvonex.tripmate

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Trip backup - writing whole trips as a single JSON document and reading
// them back. Pure JSON in and out.
object Backup {
    /**
     * Written into every backup. fromJson refuses only files whose version is higher; lower or
     * missing versions (a missing one reads as 0) pass.
     */
    const val VERSION = 1

    // Thrown for anything that isn't a TripMate backup.
    // The message is a sentence ready to show to the user.
    class NotABackup(message: String) : Exception(message)

    // Everything, including each trip's details, expenses, kitty contributions,
    // settlements, activity and comments. Amounts are paise whole numbers.
    fun toJson(bundles: List<TripBundle>): String = JSONObject()
        .put("app", "TripMate")
        .put("kind", "trips")
        .put("version", VERSION)
        .put("savedAt", System.currentTimeMillis())
        .put("trips", JSONArray(bundles.map { b ->
            JSONObject()
                .put("id", b.trip.id)
                .put("trip", JSONObject().apply {
                    put("name", b.trip.name)
                    // Nullable values are written as JSONObject.NULL so the key stays present with
                    // an explicit null, because org.json's put with a plain null removes the key
                    // instead.
                    put("startDate", b.trip.startDate ?: JSONObject.NULL)
                    put("endDate", b.trip.endDate ?: JSONObject.NULL)
                    put("createdBy", b.trip.createdBy)
                    put("memberUids", JSONArray(b.trip.memberUids))
                    put("participants",
                        JSONArray(b.trip.participants.map { JSONObject(it.toMap().mapValues { (_, v) -> v ?: JSONObject.NULL }) }))
                    put("kittyEnabled", b.trip.kittyEnabled)
                    put("kittyHolderParticipantId",
                        b.trip.kittyHolderParticipantId ?: JSONObject.NULL)
                    put("archived", b.trip.archived)
                    put("createdAt", b.trip.createdAt)
                    // Unlike the fields above, these optional fields are left out entirely when
                    // null, and categoryBudgets is left out when empty, so a reader finds no key
                    // rather than a null.
                    b.trip.destination?.let { put("destination", it) }
                    b.trip.budgetPaise?.let { put("budgetPaise", it) }
                    if (b.trip.categoryBudgets.isNotEmpty()) {
                        put("categoryBudgets", JSONObject(b.trip.categoryBudgets))
                    }
                    b.trip.cover?.let { put("cover", it) }
                    b.trip.transport?.let { put("transport", it) }
                    b.trip.stay?.let { put("stay", it) }
                })
                .put("expenses", JSONArray(b.expenses.map { e ->
                    JSONObject()
                        .put("id", e.id).put("description", e.description)
                        .put("category", e.category).put("dateISO", e.dateISO)
                        .put("amountPaise", e.amountPaise).put("fromKitty", e.fromKitty)
                        .put("paidBy", JSONArray(e.paidBy.map {
                            JSONObject().put("participantId", it.participantId)
                                .put("amountPaise", it.amountPaise)
                        }))
                        .put("splitType", e.splitType)
                        .put("splits", JSONArray(e.splits.map {
                            JSONObject().put("participantId", it.participantId)
                                .put("valuePaise", it.valuePaise)
                        }))
                        .put("createdBy", e.createdBy).put("createdAt", e.createdAt)
                        .put("updatedBy", e.updatedBy ?: JSONObject.NULL)
                        .put("updatedAt", e.updatedAt ?: JSONObject.NULL)
                        .put("deleted", e.deleted)
                        .also { o -> e.fuel?.let { o.put("fuel", JSONObject(it.toMap())) } }
                }))
                .put("kittyContributions", JSONArray(b.contributions.map { c ->
                    JSONObject().put("id", c.id).put("participantId", c.participantId)
                        .put("amountPaise", c.amountPaise).put("dateISO", c.dateISO)
                        .put("createdBy", c.createdBy).put("createdAt", c.createdAt)
                }))
                .put("settlements", JSONArray(b.settlements.map { s ->
                    JSONObject().put("id", s.id)
                        .put("fromParticipantId", s.fromParticipantId)
                        .put("toParticipantId", s.toParticipantId)
                        .put("amountPaise", s.amountPaise).put("method", s.method)
                        .put("note", s.note ?: JSONObject.NULL)
                        .put("createdBy", s.createdBy).put("createdAt", s.createdAt)
                }))
                .put("activity", JSONArray(b.activity.map { a ->
                    JSONObject().put("id", a.id).put("actorUid", a.actorUid)
                        .put("action", a.action).put("targetType", a.targetType)
                        .put("targetId", a.targetId ?: JSONObject.NULL)
                        .put("summary", a.summary).put("at", a.at)
                }))
                .put("comments", JSONObject().apply {
                    // Each target id becomes a key holding an array of that target's comments, in
                    // list order.
                    b.comments.forEach { (targetId, list) ->
                        put(targetId, JSONArray(list.map { c ->
                            JSONObject().put("id", c.id).put("authorUid", c.authorUid)
                                .put("text", c.text).put("createdAt", c.createdAt)
                        }))
                    }
                })
        }))
        .toString(1)

    // Throws NotABackup for anything that fails a check, including amounts
    // that don't add up.
    @Throws(NotABackup::class, JSONException::class)
    fun fromJson(text: String): List<TripBundle> {
        // A leading byte-order mark is removed after trimming. runCatching turns any parse
        // failure, not only JSONException, into NotABackup.
        val root = runCatching { JSONObject(text.trim().removePrefix("\uFEFF")) }.getOrNull()
            ?: throw NotABackup("This is not a TripMate backup file.")
        // Both the app marker and a trips key are required. A file with the right marker but no
        // trips is rejected with the same message.
        if (root.optString("app") != "TripMate" || !root.has("trips")) {
            throw NotABackup("This is not a TripMate backup file.")
        }
        // A missing version reads as 0 and passes. For example, version 2 against VERSION 1 is
        // refused with an update prompt.
        if (root.optInt("version", 0) > VERSION) {
            throw NotABackup("This backup was made by a newer TripMate. Please update the app first.")
        }
        // getJSONArray is called again for every trip. A trips value that is not an array, or an
        // entry that is not an object, throws JSONException, which is declared rather than
        // wrapped.
        return (0 until root.getJSONArray("trips").length()).map { i ->
            val o = root.getJSONArray("trips").getJSONObject(i)
            // A missing id falls back to "t" plus the index, so the first trip becomes "t0".
            // getJSONObject throws JSONException when the trip object is absent.
            val trip = Read.trip(o.optString("id", "t$i"), map(o.getJSONObject("trip")))
            // Missing arrays become empty lists. Entries without a string id get "" as their id,
            // and the checks below reject that only for expenses.
            val b = TripBundle(
                trip = trip,
                expenses = Read.sortExpenses(
                    list(o.optJSONArray("expenses")).map { Read.expense(it["id"] as? String ?: "", it) }
                ),
                contributions = list(o.optJSONArray("kittyContributions"))
                    .map { Read.contribution(it["id"] as? String ?: "", it) },
                settlements = list(o.optJSONArray("settlements"))
                    .map { Read.settlement(it["id"] as? String ?: "", it) },
                activity = list(o.optJSONArray("activity"))
                    .map { Read.activity(it["id"] as? String ?: "", it) },
                comments = o.optJSONObject("comments")?.let { c ->
                    c.keys().asSequence().associateWith { k ->
                        list(c.optJSONArray(k)).map { Read.comment(it["id"] as? String ?: "", it) }
                    }
                } ?: emptyMap(),
            )
            // Checks, nothing cosmetic: a trip with a blank name or no people, an
            // expense without an id, or money that doesn't add up means the file
            // is damaged.
            when {
                // The when stops at the first failing check. Trip numbers in messages are 1-based,
                // so i = 0 reports "Trip 1".
                b.trip.name.isEmpty() || b.trip.participants.isEmpty() ->
                    throw NotABackup("Trip ${i + 1} in this file is damaged.")
                b.expenses.any { it.id.isEmpty() } ->
                    throw NotABackup("An expense in \"${b.trip.name}\" is damaged.")
                // A failed result from nets() is treated as amounts that do not add up.
                b.nets().isFailure ->
                    throw NotABackup("The amounts in \"${b.trip.name}\" do not add up - the file may be damaged.")
            }
            // Only bundles that pass every check reach the returned list.
            b
        }
    }

    // Objects of a JSON array as plain maps; non-object entries are skipped.
    @Throws(JSONException::class)
    private fun list(a: JSONArray?): List<Map<String, Any?>> {
        if (a == null) return emptyList()
        // optJSONObject gives null for entries such as numbers or strings, so mapNotNull drops
        // them and later entries shift down.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> map(o) } }
    }

    /**
     * Every key is kept, and nested values are converted recursively through plain.
     */
    @Throws(JSONException::class)
    private fun map(o: JSONObject): Map<String, Any?> =
        o.keys().asSequence().associateWith { k -> plain(o.get(k)) }

    // JSON values as plain Kotlin values; ints widen to Long.
    @Throws(JSONException::class)
    private fun plain(v: Any?): Any? = when (v) {
        // JSONObject.NULL becomes a Kotlin null. Int widens to Long so callers see one integer
        // type, so 500 arrives as 500L; strings, booleans, Long and Double pass through unchanged.
        null, JSONObject.NULL -> null
        is JSONObject -> map(v)
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        is Int -> v.toLong()
        else -> v
    }
}
