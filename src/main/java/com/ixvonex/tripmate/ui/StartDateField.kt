package com.ixvonex.tripmate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StartDateField(private val ui: Ui, private val start: MutableState<String?>, private val end: MutableState<String?>) {
    @Composable
    fun Content() {
        DateBox(ui.context, start.value, { value ->
            start.value = value

            // Move the end date up when it is unset or earlier than the new start.
            if (end.value == null || (value != null && (end.value!! < value))) {
                // The check compares strings, so it keeps date order only while both dates use the
                // same yyyy-MM-dd form.
                end.value = value
            }
        })
    }
}
