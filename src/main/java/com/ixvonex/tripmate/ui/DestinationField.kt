/*
 * Shows a full-width text input bound to the shared destination string; each edit is written back
 * unchanged, so any typed characters reach the caller's state.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class DestinationField(private val dest: MutableState<String>) {
    @Composable
    fun Content() {
        Field(
            value = dest.value,
            onChange = { dest.value = it },
            placeholder = "e.g. Kerala",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
