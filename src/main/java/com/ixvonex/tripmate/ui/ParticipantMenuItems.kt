/*
 * Lists active participants as menu rows, labelling yours and ticking the one whose id a tap
 * stores in from.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Participant

@Composable
fun ColumnScope.ParticipantMenuItems(active: List<Participant>, meId: String, from: MutableState<String>) {
    // Dividers go only between rows, never before the first.
    active.forEachIndexed { i, p ->
        if (i > 0) Divider()
        val label = if (p.id == meId) "${p.name} (you)" else p.name
        MenuRow(label, trailing = { Tick(from.value == p.id) }) { from.value = p.id }
    }
}
