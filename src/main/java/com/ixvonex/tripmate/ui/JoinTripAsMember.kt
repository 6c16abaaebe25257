package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.LiveTrip

/** Join a trip as a full member, unhide it for this user and restart the live trip. */
suspend fun joinTripAsMember(tripId: String, uid: String, live: LiveTrip) {
    // Each step is suspended in turn, so if joining fails the trip stays hidden and the live trip
    // is not restarted.
    Cloud.joinAsMember(tripId, uid)
    Cloud.hideTrip(uid, tripId, false)
    live.restart()
}
