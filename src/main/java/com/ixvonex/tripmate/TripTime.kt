package com.ixvonex.tripmate

import java.time.LocalDate

/**
 * "Days to go" / "day 2 of 5".
 */
data class TripTime(
    val phase: Phase,
    val start: LocalDate?,
    val end: LocalDate?,
    val days: Int,
    val dayNo: Int,
    val daysToGo: Int,
)
