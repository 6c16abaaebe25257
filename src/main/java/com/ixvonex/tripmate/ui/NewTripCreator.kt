/*
 * Builds a Cloud.NewTrip from the form states, creates it for uid under ui.name, then opens the
 * new trip's page with a prompt.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.autoCover

internal suspend fun createNewTrip(
    budgetPaise: Long?,
    guests: SnapshotStateList<String>,
    uid: String,
    ui: Ui,
    name: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    dest: MutableState<String>,
    cover: MutableState<String?>,
) {
    // A blank destination is sent as null, and with no chosen cover, autoCover builds one from the
    // raw destination and name.
    val trip = Cloud.NewTrip(
        name.value, start.value, end.value, dest.value.ifBlank { null }, budgetPaise, cover.value ?: autoCover(dest.value, name.value), guests.toList(),
    )
    val id = Cloud.createTrip(trip, uid, ui.name)
    ui.replace(Page.Trip(id)); ui.say("Trip created! Add your first expense")
}
