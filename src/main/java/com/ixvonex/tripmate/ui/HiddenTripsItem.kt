/*
 * Draws the footer of a trip list: a small ghost button that sets `joining` to true and, when any
 * trips are hidden, a tappable count that sets `showHidden` to true. Both flags are MutableState
 * owned by the caller, so this item only signals and the caller reacts.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvonex.tripmate.Trip

internal class HiddenTripsItem(
    val hiddenTrips: List<Trip>,
    val joining: MutableState<Boolean>,
    val showHidden: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Gap(8)
        Btn("Join a trip with an invite link", { joining.value = true }, Modifier.fillMaxWidth(), BtnKind.GHOST, small = true, icon = Ic.link)
        // Shows how many trips are hidden; tapping shows them.
        if (hiddenTrips.isNotEmpty()) {
            Gap(10)
            // Only the plural changes: 1 hidden trip reads "1 trip removed…", and 3 read "3 trips
            // removed…".
            Text(
                text = "${hiddenTrips.size} trip${if (hiddenTrips.size == 1) "" else "s"} removed from your list · Show",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).press({ showHidden.value = true }).padding(12.dp),
                color = C.muted,
                fontSize = 13.5.sp,
            )
        }
    }
}
