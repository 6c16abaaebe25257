package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Participant
import com.ixvonex.tripmate.Trip

/** Merges the selected participant [from] into [p] and reports the result. */
suspend fun mergeParticipant(trip: Trip, p: Participant, uid: String, ui: Ui, from: MutableState<String>) {
    Cloud.mergeParticipants(trip, from.value, p.id, uid)
    // Shown only after the cloud merge returns; if that call throws, no message appears.
    ui.say("Merged into ${p.name}")
}
