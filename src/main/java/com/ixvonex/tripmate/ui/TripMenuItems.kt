/*
 * Builds the rows of a trip's menu, chosen by whether the user owns the trip and whether it is
 * archived. Rows that finish at once call onClose, while backup and the destructive rows only set
 * the shared backup or confirm state, so their follow-up happens wherever those states are read.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip

/* ─────────────── the ⋮ menu on a trip ─────────────── */

@Composable
fun ColumnScope.TripMenuItems(
    onClose: () -> Unit, ui: Ui, trip: Trip, owner: Boolean,
    uid: String, backup: MutableState<Boolean>, confirm: MutableState<String>,
) {
    MenuRow("Open", icon = Ic.trips) {
        // Navigation is skipped when this trip's page is already shown, so the row then only
        // closes the menu.
        onClose(); if (ui.page != Page.Trip(trip.id)) ui.go(Page.Trip(trip.id))
    }
    // Only the owner of a trip that is not archived can edit it.
    if (owner && !trip.archived)
        MenuRow("Edit trip details", sub = "Name, place, dates, budget, cover",
            icon = Ic.edit) { onClose(); ui.go(Page.EditTrip(trip.id)) }
    MenuRow("Save backup", sub = "Excel, PDF or a full backup file", icon = Ic.download) {
        // This row leaves the menu open and does not call onClose.
        backup.value = true
    }
    if (owner) {
        if (trip.archived) MenuRow("Reopen trip", sub = "Everyone can add expenses again",
            icon = Ic.archive) { Cloud.setArchived(trip, false, uid); onClose(); ui.say("Trip reopened") }
        else MenuRow("Archive trip", sub = "Moves it to Finished, read-only", icon = Ic.archive) {
            Cloud.setArchived(trip, true, uid); onClose(); ui.say("Trip archived")
        }
        // The string "delete" or "hide" records which action awaits confirmation.
        MenuRow("Delete for everyone", sub = "Only you can do this — you created the trip",
            color = C.red, icon = Ic.trash) { confirm.value = "delete" }
    } else MenuRow("Remove from my list", sub = "The trip stays for the others",
        color = C.red, icon = Ic.hide) { confirm.value = "hide" }
}
