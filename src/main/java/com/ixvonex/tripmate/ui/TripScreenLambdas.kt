package com.ixvonex.tripmate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Composable lambda constants for [TripScreen].
 */
internal object TripScreenLambdas {

    // Shown when the trip has no expenses
    val noExpensesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("", "No expenses yet",
            "Start tracking your trip spending — tap Expense below.",
            icon = Ic.receipt)
    }
}
