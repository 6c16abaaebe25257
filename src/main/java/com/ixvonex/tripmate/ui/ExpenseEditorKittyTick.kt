/*
 * Draws a Tick that follows fromKitty, so it redraws when the kitty choice changes.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpenseEditorKittyTick(private val fromKitty: MutableState<Boolean>) {
    @Composable operator fun invoke() { Tick(fromKitty.value) } }
