/*
 * Adapts a trip's nameOf into a plain (String) -> String function.
 */
package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Trip

internal class TripNameLookup(
    private val trip: Trip,
) : (String) -> String {
    override fun invoke(id: String): String = trip.nameOf(id)
}
