/*
 * Builds a postcard from the trip's bundle and passes it to ui.offer.
 */
package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Postcard
import com.ixvonex.tripmate.Trip

internal suspend fun loadBundleAndOffer(trip: Trip, ui: Ui) {
    // The cached live bundle is used first; the bundle is fetched only when that is null.
    val bundle = Live.trip(trip.id).bundle ?: Cloud.fetchBundle(trip.id, false)
    ui.offer(Postcard.make(ui.context, bundle))
}
