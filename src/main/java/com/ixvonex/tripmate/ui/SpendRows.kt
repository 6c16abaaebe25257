/*
 * Lists a trip's expenses as tappable rows, each showing a description and an amount. Tapping a
 * row navigates to that expense's page.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixvonex.tripmate.Expense
import com.ixvonex.tripmate.Trip

internal class SpendRows(
    private val spends: List<Expense>,
    private val ui: Ui,
    private val trip: Trip
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        run { ->
            for ((i, e) in spends.withIndex()) {
                // Dividers go only between rows, so none appears before the first row or after the
                // last.
                if (i > 0) Divider()
                // An expense with an empty description is shown as "Untitled".
                MenuRow(
                    e.description.ifEmpty { "Untitled" },
                    trailing = {
                        MoneyText(e.amountPaise)
                    },
                    onClick = remember(ui, trip, e) {
                        {
                            ui.go(Page.Expense(trip.id, e.id))
                        }
                    }
                )
            }
        }
    }
}
