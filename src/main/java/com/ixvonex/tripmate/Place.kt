/*
 * Holds one place record and turns it into a map keyed by field name.
 */
package com.ixvonex.tripmate

data class Place(
    val id: String,
    val name: String,
    val note: String,
    val kind: String,
    val rating: Int,
    val visited: Boolean,
    val addedBy: String,
    val createdAt: Long
) {
    /**
     * Leaves out id, so the map holds only the other seven fields, each under its property name.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "note" to note,
        "kind" to kind,
        "rating" to rating,
        "visited" to visited,
        "addedBy" to addedBy,
        "createdAt" to createdAt,
    )
}
