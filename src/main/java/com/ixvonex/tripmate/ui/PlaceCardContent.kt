/*
 * Renders the body of a place card inside the caller's Column. It shows a header row with a kind
 * icon tile, the name, a kind and status line and an optional star rating, then the note if it is
 * not blank, then the action buttons. The visited flag sets the tile colours and the label and
 * style of the toggle button.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.PLACE_KINDS
import com.ixvonex.tripmate.Place
import com.ixvonex.tripmate.Trip

/** Body of a place card: icon + name + kind/status, rating, note and actions. */
@Composable
fun ColumnScope.PlaceCardContent(
    p: Place,
    ui: Ui,
    trip: Trip,
    readOnly: Boolean,
    tripId: String,
    uid: String,
    editState: MutableState<Place?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(placeIcon(p.kind), if (p.visited) C.greenSoft else C.navySoft, if (p.visited) C.green else C.navy)
        HGap(12)
        Column(Modifier.weight(1f)) {
            Text(p.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = C.ink)
            // The kind label is found by matching p.kind against the first element of each
            // PLACE_KINDS pair. With no match, listOfNotNull drops the label, so the line reads
            // only "to visit" or "visited".
            Sub(listOfNotNull(PLACE_KINDS.firstOrNull { it.first == p.kind }?.second, if (p.visited) "visited" else "to visit").joinToString(" · "), size = 12.5f)
        }
        // Draws one star for each rating point.
        if (p.rating > 0) Row { repeat(p.rating) { Icon(Ic.star, null, Modifier.size(15.dp), tint = C.amber) } }
    }
    if (p.note.isNotBlank()) Sub(p.note, C.ink2, 13.5f)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The search text is the name and the trip destination, joined by a space.
        Btn("Maps", { openMaps(ui, listOfNotNull(p.name, trip.destination).joinToString(" ")) }, kind = BtnKind.SOFT, small = true, icon = Ic.pin)
        // When readOnly is true, only the Maps button is shown.
        if (!readOnly) Btn(if (p.visited) "Visited ✓" else "Mark visited",
            { Cloud.savePlace(tripId, p.copy(visited = !p.visited), uid, false) }, kind = if (p.visited) BtnKind.GREEN else BtnKind.GHOST, small = true)
        if (!readOnly) Btn("Edit", { editState.value = p }, kind = BtnKind.GHOST, small = true)
    }
}
