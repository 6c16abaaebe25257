/*
 * Draws the kitty's remaining balance inside a column: a centred label, the amount in large
 * monospaced type, a caption comparing it with the total collected, a progress bar and, when
 * flagged, a low-balance warning. Every number arrives precomputed from the caller. This function
 * only formats money through Fmt.money and turns pct into a bar width.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt
import kotlin.math.min

@Composable
internal fun ColumnScope.KittyBalanceColumn(balance: Long, collected: Long, pct: Long, low: Boolean) {
    Text(
        text = "BALANCE LEFT",
        modifier = Modifier.fillMaxWidth(),
        color = C.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Text(
        text = Fmt.money(balance),
        modifier = Modifier.fillMaxWidth(),
        color = C.ink,
        fontSize = 34.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = mono,
        textAlign = TextAlign.Center,
    )
    // The caption shows pct exactly as passed, while the bar below caps it. So 130 reads "130%
    // left" over a full bar.
    Sub("of ${Fmt.money(collected)} collected · $pct% left", size = 12f, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    // Progress bar showing the share of the collected money still left, capped at 100%.
    Box(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(C.line)) {
        // The fill fraction is min(100, pct) / 100, so pct 40 fills 0.4 of the track and pct 130
        // fills all of it.
        Box(modifier = Modifier.fillMaxWidth(min(100L, pct) / 100f).height(8.dp).background(if (low) C.orange else C.green))
    }
    // The low flag is decided by the caller. Here it only adds this warning and turns the bar
    // orange instead of green.
    if (low) Text("Running low — under 15% of what was collected.", color = C.orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
