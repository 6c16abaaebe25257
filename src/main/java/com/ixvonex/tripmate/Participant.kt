package com.ixvonex.tripmate

/**
 * A trip participant roster entry. Fields not modelled here round-trip untouched via [extra].
 */
data class Participant(
    val id: String,
    val name: String,
    val uid: String?,
    val upiId: String?,
    val active: Boolean,
    val addedBy: String,
    val addedAt: Long,
    val extra: Map<String, Any?> = emptyMap(),
) {
    /**
     * Starts from extra so unknown keys survive, then modelled fields overwrite any same-named
     * keys in it.
     */
    fun toMap(): Map<String, Any?> = LinkedHashMap(extra).apply {
        put("id", id)
        put("name", name)
        put("uid", uid)
        put("upiId", upiId)
        put("active", active)
        put("addedBy", addedBy)
        put("addedAt", addedAt)
    }
}
