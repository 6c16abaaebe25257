package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Trip

/** Opens the trip menu for the given trip. */
class TripMenuOpener(private val trip: Trip, private val menuFor: MutableState<Trip?>) : () -> Unit {
    /**
     * Setting the trip is what opens its menu.
     */
    override fun invoke() { menuFor.value = trip }
}
