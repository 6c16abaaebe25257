/*
 * Ticks a participant's row when neither kitty nor multi-payer is chosen and that participant is
 * the solo payer. A null soloPayer counts as meId, so with meId "u1" the "u1" row is ticked.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.Participant

internal class ExpenseEditorSoloPayerTick(
    private val meId: String, private val participant: Participant,
    private val fromKitty: MutableState<Boolean>, private val multiPayer: MutableState<Boolean>,
    private val soloPayer: MutableState<String?>,
) { @Composable operator fun invoke() { Tick(
    !fromKitty.value && !multiPayer.value && (soloPayer.value ?: meId) == participant.id) } }
