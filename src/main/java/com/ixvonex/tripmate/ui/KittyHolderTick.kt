/*
 * Shows a tick for a participant only when that participant is the trip's current kitty holder.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import com.ixvonex.tripmate.Participant
import com.ixvonex.tripmate.Trip

internal class KittyHolderTick(
    private val trip: Trip,
    private val participant: Participant
) {
    @Composable
    operator fun invoke() {
        Tick(trip.kittyHolderParticipantId == participant.id)
    }
}
