/*
 * Draws one pill per TABS entry in a row that scrolls sideways instead of squeezing the pills. The
 * pill whose id equals the tab state owned by the caller is shown as active, and tapping a pill
 * either opens a page or rewrites that state.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvonex.tripmate.Trip

/** Sticky tab strip. Places/Memories/Plan open their own pages; other tabs are selected in place. */
@Composable
internal fun LazyItemScope.TripTabsHeader(ui: Ui, trip: Trip, tab: MutableState<String>) {
    // Padding comes after horizontalScroll, so it scrolls along with the pills.
    Row(
        Modifier.fillMaxWidth().background(C.bg)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((id, label) in TABS) {
            // If tab.value matches no id, no pill is shown as active.
            val active = tab.value == id
            Pill(label, active, {
                // Ids that open a page leave tab.value unchanged, so the pill that was active
                // before stays highlighted.
                when (id) {
                    "places" -> ui.go(Page.Places(trip.id))
                    "memories" -> ui.go(Page.Memories(trip.id))
                    "plan" -> ui.go(Page.Plan(trip.id))
                    else -> tab.value = id
                }
            })
        }
    }
}
