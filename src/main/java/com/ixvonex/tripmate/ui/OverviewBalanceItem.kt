/*
 * Draws a trip overview's balances block as a lazy-list item: a heading whose action opens the
 * settle page, then a balance list fed straight from the constructor's values; the item holds no
 * state of its own.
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

import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle

internal class OverviewBalanceItem(
    private val ui: Ui,
    private val trip: Trip,
    private val nets: Map<String, Long>,
    private val meId: String,
    private val bundle: TripBundle,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Navigation carries only trip.id, so nothing else from this item reaches the settle
            // page.
            SectionHead(
                title = "Who's up, who owes",
                action = "Settle up",
                onAction = { ui.go(Page.Settle(trip.id)) },
            )
            BalanceList(trip, nets, meId, bundle, 4)
        }
    }
}
