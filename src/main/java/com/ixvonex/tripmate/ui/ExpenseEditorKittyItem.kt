/*
 * Renders the kitty option of the expense editor's payer menu. Tapping it sets fromKitty and
 * clears sheet, and ExpenseEditorKittyTick shows its tick from fromKitty.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExpenseEditorKittyItem(
    private val fromKitty: MutableState<Boolean>, private val multiPayer: MutableState<Boolean>,
    private val sheet: MutableState<String?>,
) { @Composable
    operator fun ColumnScope.invoke() {
        MenuRow(
            label         = "The kitty", emoji = "👛",
            trailing      = { ExpenseEditorKittyTick(fromKitty)() },
            onClick       = remember { {
                // Switching off multiPayer keeps the kitty and multi-payer choices from being on
                // together.
                fromKitty.value = true; multiPayer.value = false; sheet.value = null
            } },
        ) } }
