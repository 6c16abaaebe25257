/*
 * Renders a restore sheet for one backed-up trip: a header with expense and participant counts, a
 * "which one is you" list, and a restore button. Tapping a person stores their id in the shared
 * map under the trip's id, while the ticks follow the `chosen` value passed in. Restoring closes
 * the sheet first, checks the home trip list for a trip with the same name, then runs the restore
 * as background work.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle

internal class RestoreSheetContent(
    private val trip: Trip, private val bundle: TripBundle, private val onClose: () -> Unit,
    private val uid: String, private val ui: Ui, private val chosen: String,
    private val me: SnapshotStateMap<String, String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(trip.name, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display)
        // The archived marker is added only when the trip is archived. The counts come from the
        // bundle's live expenses and the trip's participants.
        Sub("${Texts.count(bundle.live.size, "expense")} · ${Texts.count(trip.participants.size, "person", "people")}" +
                if (trip.archived) " · archived" else "", size = 12.5f)

        SectionLabel("Which one is you?")
        trip.participants.forEach { p ->
            val pick = remember(trip, p) { {
                me[trip.id] = p.id
            } }
            Row(Modifier.fillMaxWidth().press(pick, label = p.name).padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.name, 36.dp)
                HGap(12)
                Text(p.name, Modifier.weight(1f), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Tick(chosen == p.id)
            }
        }
        // Keyed on `chosen`, so the button restores with the current pick rather than a stale one.
        val restore = remember(onClose, uid, trip, ui, bundle, chosen) { {
            onClose()
            // A trip with the same name already exists: restore under a marked name.
            val clash = Live.home(uid).trips.any { it.name == trip.name }
            ui.work("Restoring “${trip.name}”…") { restoreTripAndGo(bundle, chosen, uid, clash, trip, ui) }
        } }
        Btn("Restore “${trip.name}”", restore, Modifier.fillMaxWidth(), BtnKind.GREEN)
    }
}
