/*
 * Restores a bundle in the cloud as the chosen participant, then goes back to Home and opens the
 * new trip.
 */
package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle

internal suspend fun restoreTripAndGo(
    bundle: TripBundle, chosen: String, uid: String, clash: Boolean, trip: Trip, ui: Ui
) {
    // For example, a clashing "Paris" becomes "Paris (restored)".
    val name = if (clash) "${trip.name} (restored)" else trip.name
    val id = Cloud.restoreTrip(bundle, chosen, uid, name)
    ui.say("Restored “${trip.name}”")
    ui.home()
    ui.go(Page.Trip(id))
}
