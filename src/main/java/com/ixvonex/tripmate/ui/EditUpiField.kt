package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The UPI-id box on the edit sheet, using the "email" keyboard and flagged when the id looks wrong. */
@Composable internal fun EditUpiField(upi: MutableState<String>, badUpi: Boolean) = Field(
    upi.value, { upi.value = it }, "name@okhdfcbank", Modifier.fillMaxWidth(),
    keyboard = "email", invalid = badUpi,
)
