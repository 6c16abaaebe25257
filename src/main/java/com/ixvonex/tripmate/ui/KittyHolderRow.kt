/*
 * Shows who holds the kitty as a menu row. Only when canManage is true does the row get a trailing
 * badge and a tap that sets the shared pickingHolder flag to true.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Trip

@Composable
internal fun ColumnScope.KittyHolderRow(trip: Trip, canManage: Boolean, pickingHolder: MutableState<Boolean>) {
    val holderId = trip.kittyHolderParticipantId
    // With no holder id set, the label reads "nobody is holding the kitty".
    val name = holderId?.let { trip.nameOf(it) } ?: "nobody"
    MenuRow(
        label = "$name is holding the kitty",
        emoji = "👛",
        sub = "Just for information",
        trailing = if (canManage) {
            { KittyHolderBadge() }
        } else {
            null
        },
        onClick = if (canManage) {
            { pickingHolder.value = true }
        } else {
            null
        },
    )
}
