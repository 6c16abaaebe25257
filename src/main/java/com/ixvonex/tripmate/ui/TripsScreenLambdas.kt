package com.ixvonex.tripmate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable lambda constants for [TripsScreen].
 */
internal object TripsScreenLambdas {

    /**
     * Shown as a single lazy-list item while trips are still loading, in place of the list rows;
     * takes no parameters, so it can be held once as a constant.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    // Shown when the current filter matches no trips
    val noMatchesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("", "No trips here", "Try another filter.", icon = Ic.search)
    }

    // Label of the undo action
    val putBackLabel: @Composable () -> Unit = {
        Text("Put back", color = C.navy, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
    }
}
