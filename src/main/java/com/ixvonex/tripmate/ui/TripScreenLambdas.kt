package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable

/**
 * Composable lambda constants for [TripScreen].
 */
internal object TripScreenLambdas {

    // Shown when the trip has no expenses
    val lambda1: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        EmptyState("", "No expenses yet",
            "Start tracking your trip spending — tap Expense below.",
            icon = Ic.receipt)
    }
}
