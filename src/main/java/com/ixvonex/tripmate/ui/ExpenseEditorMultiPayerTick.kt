/*
 * Draws a Tick that follows multiPayer, marking the multi-payer option while it is chosen.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpenseEditorMultiPayerTick(private val multiPayer: MutableState<Boolean>) {
    @Composable operator fun invoke() { Tick(multiPayer.value) } }
