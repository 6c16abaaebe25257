/*
 * Renders one full-width money input over a caller-owned budget string; the field reads the state
 * on each recomposition and writes back only the filtered text from each edit.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class BudgetField(private val budget: MutableState<String>) {
    @Composable
    fun Content() {
        Field(
            value = budget.value,
            // Keep only digits and dots.
            onChange = { budget.value = it.replace(Regex("[^\\d.]"), "") },
            placeholder = "40000",
            modifier = Modifier.fillMaxWidth(),
            keyboard = "money",
        )
    }
}
