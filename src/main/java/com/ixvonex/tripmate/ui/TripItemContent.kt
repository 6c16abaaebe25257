package com.ixvonex.tripmate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixvonex.tripmate.Trip

// Renders one TripCard per item; the card's menu marks the trip in `menuFor`.
internal class TripItemContent(
    val items: List<Trip>,
    val ui: Ui,
    val uid: String,
    val menuFor: MutableState<Trip?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or the lookup throws.
        val t = items[index]
        // The callback captures this trip so the menu opens for the card that was tapped.
        TripCard(ui, t, uid, TripMenuOpener(t, menuFor))
    }
}
