/*
 * Binds a full-width labelled input to a caller-owned MutableState holding a free-text note about
 * the place.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun PlaceSheetNoteField(note: MutableState<String>) {
    Field(
        value = note.value,
        onChange = { note.value = it },
        placeholder = "Open 9–5, ₹125 entry…",
        modifier = Modifier.fillMaxWidth(),
        label = "Note",
    )
}
