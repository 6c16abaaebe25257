/*
 * Renders the trips list's empty state as a lazy-list item whose button navigates to the page for
 * creating a trip.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The empty state of the trips list. */
@Composable
fun LazyItemScope.EmptyTripsItem(ui: Ui) {
    EmptyState("", "Your next adventure starts here",
        "Create a trip and add the people travelling with you.",
        Ic.trips, "Create a trip") { ui.go(Page.NewTrip) }
}
