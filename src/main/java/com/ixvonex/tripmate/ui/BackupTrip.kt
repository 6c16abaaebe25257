package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Files

/** Save one trip as a single backup file. */
suspend fun backupTrip(ui: Ui, tripId: String) {
    // The true flag here differs from the false used by the Excel and PDF exports.
    val b = Cloud.fetchBundle(tripId, true)
    ui.offer(Files.backup(listOf(b), Files.backupName(b)))
}
