/*
 * Deletes a trip for everyone, drops its local copies from Vault and Live, then leaves its page
 * and confirms by name.
 */
package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.Vault

suspend fun deleteTripAndLeave(trip: Trip, ui: Ui) {
    Cloud.deleteTripForEveryone(trip)
    Vault.forget(ui.context, trip.id)
    Live.forget(trip.id)
    ui.leaveTrip(trip.id)
    ui.say("“${trip.name}” deleted")
}
