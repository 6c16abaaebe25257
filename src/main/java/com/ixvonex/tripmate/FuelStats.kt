package com.ixvonex.tripmate

/**
 * Fuel totals and efficiency for a trip.
 */
data class FuelStats(
    val fills: List<Expense>,
    val totalPaise: Long,
    val litresMl: Long,
    /** Average price per litre, in paise. */
    val avgPricePaise: Long?,
    val distanceKm: Long?,
    val kmPerLitre: Double?,
    /** Fuel cost per km, in paise. */
    val costPerKmPaise: Long?,
)
