/*
 * Stacks the hero and a row of icon buttons in one Box, so the row is drawn over the hero. Back
 * and invite call into ui, while options only sets the menu flag that the caller owns.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripTime

/** Floating trip header: hero + a translucent icon row (back, share, options). */
@Composable
internal fun LazyItemScope.TripHeaderItem(
    trip: Trip,
    time: TripTime?,
    ui: Ui,
    readOnly: Boolean,
    menu: MutableState<Boolean>,
) {
    // All three buttons share this one size.
    val icon = 44.dp
    Box {
        TripHero(trip, time, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), 214.dp, 26.dp, false)
        // The row insets of 22 and 16 dp sit 10 dp inside the hero's 12 and 6 dp padding.
        Row(
            Modifier.padding(horizontal = 22.dp, vertical = 16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            IconBtn(Ic.back, "Back", { ui.back() }, Color.White, C.scrim, icon)
            // This weighted spacer takes the leftover width, so back stays on the left and the
            // other buttons are pushed to the right.
            Box(Modifier.weight(1f))
            // Inviting is only offered when the trip can be edited
            if (!readOnly) {
                IconBtn(Ic.share, "Invite people",
                    { invite(ui, trip) }, Color.White, C.scrim, icon)
                HGap(8)
            }
            // Nothing here sets menu back to false, so whatever shows the menu must reset it.
            IconBtn(Ic.dots, "Trip options",
                { menu.value = true }, Color.White, C.scrim, icon)
        }
    }
}
