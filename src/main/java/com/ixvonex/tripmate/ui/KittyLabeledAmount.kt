/*
 * Stacks a small muted label above a bold monospaced amount formatted by Fmt.money, both centred
 * across the column's width.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt

@Composable
internal fun ColumnScope.KittyLabeledAmount(label: String, value: Long) {
    // fillMaxWidth is needed so that TextAlign.Center centres the text across the whole column,
    // not just within the text's own width.
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth(),
        color = C.muted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
    Text(
        text = Fmt.money(value),
        modifier = Modifier.fillMaxWidth(),
        color = C.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = mono,
        textAlign = TextAlign.Center,
    )
}
