package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Files
import java.time.LocalDate

/** Back up EVERY trip the person can see into ONE file. */
internal suspend fun backupAllTrips(ids: List<String>, ui: Ui) {
    // Bundles are fetched one after another, in the order of ids; the date in the file name keeps
    // each day's backup distinct.
    val bundles = ids.map { id -> Cloud.fetchBundle(id, true) }
    ui.offer(Files.backup(bundles, "TripMate backup - all trips - ${LocalDate.now()}.json"))
}
