/*
 * Binds a full-width labelled input to a caller-owned MutableState holding the place name, so the
 * caller reads the text from that state.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun PlaceSheetNameField(name: MutableState<String>) {
    Field(
        value = name.value,
        onChange = { name.value = it },
        placeholder = "Tea Museum",
        modifier = Modifier.fillMaxWidth(),
        label = "Place name",
    )
}
