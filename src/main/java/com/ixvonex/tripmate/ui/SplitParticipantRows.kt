/*
 * Draws one tappable row per active participant, separated by dividers, each showing the name and
 * a tick for whether that id is in splitIds. Tapping a row toggles the id and sets splitTouched.
 * When the split type is not EQUAL and the person is ticked, a field edits their value in the map
 * matching the type. All state lives in Compose state objects the caller passes in, so edits here
 * recompose the editor.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Participant
import com.ixvonex.tripmate.SplitType

/** The participant rows (choose who + exact/%/shares/adjustment amount each) in the expense
 *  editor. Body of the participants Card in ExpenseEditor. Ticked ids are in the split. */
internal class SplitParticipantRows(
    private val active: List<Participant>,
    private val splitIds: MutableState<List<String>>,
    private val splitTouched: MutableState<Boolean>,
    private val meId: String,
    private val exact: SnapshotStateMap<String, String>,
    private val percent: SnapshotStateMap<String, String>,
    private val shares: SnapshotStateMap<String, String>,
    private val adjust: SnapshotStateMap<String, String>,
    private val splitType: MutableState<SplitType>,
) {
    @Composable
    fun ColumnScope.Content() {
        active.forEachIndexed { i, p ->
            if (i > 0) Divider()
            // Recomputed from splitIds on every recomposition, so the tap handler below toggles
            // against the state seen when this row was last drawn.
            val on = splitIds.value.contains(p.id)
            Row(
                Modifier.fillMaxWidth()
                    .clickable(role = Role.Checkbox) {
                        // Adds or removes just this id, e.g. ["a","b"] becomes ["a"] when b is
                        // tapped while ticked.
                        splitIds.value = if (on) splitIds.value - p.id else splitIds.value + p.id
                        splitTouched.value = true
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (p.id == meId) "You" else p.name, Modifier.weight(1f), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (splitType.value != SplitType.EQUAL && on) {
                    // The else branch covers ADJUSTMENT and any other non-EQUAL type, using the
                    // adjust map with a rupee marker.
                    val (map, marker) = when (splitType.value) {
                        SplitType.EXACT -> exact to "₹"
                        SplitType.PERCENT -> percent to "%"
                        SplitType.SHARES -> shares to "×"
                        else -> adjust to "₹" // +/-
                    }
                    Text("$marker ", color = C.muted, fontSize = 13.sp)
                    // Strips input to digits and dots, plus minus signs for ADJUSTMENT: "1,200.5"
                    // becomes "1200.5", and "-50" stays "-50" only under ADJUSTMENT.
                    Field(
                        map[p.id] ?: "", { splitTouched.value = true; map[p.id] = it.replace(if (splitType.value == SplitType.ADJUSTMENT) Regex("[^\\d.-]") else Regex("[^\\d.]"), "") },
                        "0", modifier = Modifier.width(92.dp), keyboard = if (splitType.value == SplitType.ADJUSTMENT) "text" else "money",
                    )
                    HGap(8)
                }
                Tick(on)
            }
        }
    }
}
