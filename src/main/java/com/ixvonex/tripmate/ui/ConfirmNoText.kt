/*
 * Shows the given no string as plain Text in C.muted; as a RowScope extension it can only be
 * called inside a Row.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmNoText(no: String) {
    Text(text = no, color = C.muted)
}
