package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip

/** Claim the chosen participant, then open the trip in place of the current page. */
suspend fun claimAndOpenTrip(trip: Trip, uid: String, pid: String, ui: Ui, tripId: String) {
    // A null name picks the existing participant pid; the page is replaced only after the claim
    // returns.
    Cloud.claimParticipant(trip, uid, pid, null)
    ui.stack[ui.stack.lastIndex] = Page.Trip(tripId)
}
