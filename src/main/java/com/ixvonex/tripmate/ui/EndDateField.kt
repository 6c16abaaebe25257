/*
 * Shows a DateBox whose picked value is written back into end.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EndDateField(ui: Ui, end: MutableState<String?>) {
    DateBox(ui.context, end.value) { end.value = it }
}
