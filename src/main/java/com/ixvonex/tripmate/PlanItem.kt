package com.ixvonex.tripmate

/**
 * One entry of the trip's itinerary / plan.
 */
data class PlanItem(
    val id: String,
    val dateISO: String,     // day of the trip
    val time: String?,       // time, or null
    val title: String,       // short title
    val note: String,        // description / details
    val kind: String,
    val place: String?,      // optional — name of the place
    val done: Boolean,       // whether it is done
    val createdBy: String,
    val createdAt: Long,
) {
    /**
     * Also omits id; time and place stay as null entries rather than being dropped, so the map
     * keeps every key.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "dateISO" to dateISO,
        "time" to time,
        "title" to title,
        "note" to note,
        "kind" to kind,
        "place" to place,
        "done" to done,
        "createdBy" to createdBy,
        "createdAt" to createdAt,
    )
}
