package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Files

/** Offer the trip as an Excel file. */
suspend fun exportExcel(ui: Ui, tripId: String) {
    // The false flag is also passed for the PDF report, while the full backup file passes true to
    // Cloud.fetchBundle.
    ui.offer(Files.excel(bundleFor(tripId, false)))
}
