package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Pdf

/** Offer a PDF report of the trip. */
suspend fun exportPdf(ui: Ui, tripId: String, uid: String) {
    // Uses the same bundle flag as the Excel export; uid is passed on to Pdf.make.
    ui.offer(Pdf.make(ui.context, bundleFor(tripId, false), uid))
}
