/*
 * Draws a trip overview's budget block as a lazy-list item: an optional health card, then a budget
 * card whose callback opens the trip editor for this trip.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvonex.tripmate.Stats
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle
import com.ixvonex.tripmate.health

internal class OverviewBudgetItem(
    private val bundle: TripBundle,
    private val stats: Stats,
    private val isCreator: Boolean,
    private val ui: Ui,
    private val trip: Trip,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Gap(6)
            // With an empty live collection, both the health card and its trailing gap are
            // skipped, and health() is never called.
            if (bundle.live.isNotEmpty()) {
                HealthCard(health(bundle, stats))
                Gap(14)
            }
            // isCreator is handed to BudgetCard unchanged; the edit callback is always supplied.
            BudgetCard(stats, isCreator) { ui.go(Page.EditTrip(trip.id)) }
        }
    }
}
