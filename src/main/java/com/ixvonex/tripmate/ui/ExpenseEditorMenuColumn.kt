/*
 * Lists each active participant as a payer row, labelled "You" when the id matches meId. Tapping a
 * row makes that participant the single payer: it clears fromKitty and multiPayer, stores the id
 * in soloPayer and clears sheet. ExpenseEditorSoloPayerTick decides which row is ticked.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixvonex.tripmate.Participant

internal class ExpenseEditorMenuColumn(
    private val active: List<Participant>, private val meId: String,
    private val fromKitty: MutableState<Boolean>, private val multiPayer: MutableState<Boolean>,
    private val soloPayer: MutableState<String?>, private val sheet: MutableState<String?>,
) { @Composable
    /**
     * Dividers go only between rows, so n participants give n - 1 dividers.
     */
    operator fun ColumnScope.invoke() { active.forEachIndexed { i, p -> if (i > 0) Divider()
        MenuRow(
            label          = if (p.id == meId) "You" else p.name,
            trailing       = { ExpenseEditorSoloPayerTick(meId, p, fromKitty, multiPayer, soloPayer)() },
            onClick        = remember(p) { {
                fromKitty.value = false; multiPayer.value = false
                soloPayer.value = p.id; sheet.value = null
            } },
        ) } } }
