package com.ixvonex.tripmate

/**
 * What was measured at the pump. Any part may be missing.
 */
data class FuelInfo(
    val litresMl: Long?,
    val odometerKm: Long?,
    val station: String?,
) {
    /** Only the parts that are present; a blank station is left out. */
    fun toMap(): Map<String, Any> = buildMap {
        // A null part is left out of the map rather than stored as null.
        litresMl?.let { put("litresMl", it) }
        odometerKm?.let { put("odometerKm", it) }
        station?.trim()?.takeIf { it.isNotEmpty() }?.let { put("station", it) }
    }

    /**
     * Matches toMap: true exactly when toMap would return an empty map.
     */
    val empty get() = litresMl == null && odometerKm == null && station.isNullOrBlank()
}
