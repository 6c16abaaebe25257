/*
 * Shows the yes string as bold Text; being a RowScope extension, it can only be called inside a
 * Row.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ConfirmYesText(yes: String, danger: Boolean) {
    // When danger is true the text uses C.red, otherwise C.navy; it stays bold either way.
    Text(
        text = yes,
        color = if (danger) C.red else C.navy,
        fontWeight = FontWeight.Bold
    )
}
