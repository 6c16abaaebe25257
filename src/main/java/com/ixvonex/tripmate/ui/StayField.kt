/*
 * Shows a full-width text input bound to the shared stay-name string, writing each edit back
 * unchanged; the placeholder hints at a hotel or homestay name.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class StayField(private val stay: MutableState<String>) {
    @Composable
    fun Content() {
        Field(
            value = stay.value,
            onChange = { stay.value = it },
            placeholder = "Hotel or homestay name",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
