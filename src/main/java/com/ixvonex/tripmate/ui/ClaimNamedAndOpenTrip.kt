package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip

/** Claim a new participant under the typed name, then open the trip in place of the current page. */
suspend fun claimNamedAndOpenTrip(
    trip: Trip,
    uid: String,
    ui: Ui,
    tripId: String,
    newName: String,
) {
    // A null participant id with the typed name makes a new participant; the name is read once, at
    // call time.
    Cloud.claimParticipant(trip, uid, null, newName)
    // Replacing the top page instead of pushing keeps Back from returning to the claim page.
    ui.stack[ui.stack.lastIndex] = Page.Trip(tripId)
}
