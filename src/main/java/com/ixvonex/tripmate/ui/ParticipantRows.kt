/*
 * Renders one row per active participant, with a divider before every row but the first. The class
 * is itself a composable function taking a ColumnScope, so it can be passed wherever such column
 * content is expected. Each row shows an avatar, the name with YOU and OWNER badges, an
 * app-or-guest line, an optional net balance and, when editable, an edit icon. Tapping an editable
 * row writes that participant's id into the shared editId state held by the caller.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvonex.tripmate.Participant
import com.ixvonex.tripmate.Trip

/**
 * nets maps participant id to a signed balance; null hides every balance column, and an id missing
 * from the map hides only that row's balance.
 */
internal class ParticipantRows(
    private val active: List<Participant>,
    private val canManage: Boolean,
    private val meId: String,
    private val nets: Map<String, Long>?,
    private val editId: MutableState<String?>,
    private val trip: Trip,
) : @Composable (ColumnScope) -> Unit {

@Composable
    override operator fun invoke(scope: ColumnScope) {
        // The index only gates the divider, so n participants get n−1 dividers.
        active.forEachIndexed { i, p ->
            if (i > 0) Divider()
            // Managers may edit anyone; everyone else only their own entry.
            val canEdit = canManage || p.id == meId
            val net = nets?.get(p.id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .let { m -> if (canEdit) m.press({ editId.value = p.id }, label = "Edit ${p.name}") else m }
                    .padding(horizontal = 8.dp, vertical = 10.dp)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(p.name, 44.dp)
                HGap(12)
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a long name shrink and ellipsize to leave
                        // room for the badges, while a short name keeps only its own width.
                        Text(
                            p.name,
                            color = C.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (p.id == meId) {
                            HGap(6)
                            Chip("YOU", C.navySoft, C.navyInk)
                        }
                        // The null check on uid stops a guest from counting as owner when
                        // createdBy is also null.
                        if (p.uid != null && p.uid == trip.createdBy) {
                            HGap(5)
                            Chip("OWNER", C.amberSoft, C.amber)
                        }
                    }
                    // listOfNotNull drops a null upiId, so a guest without one shows just "Guest —
                    // no app needed" with no trailing separator.
                    Text(
                        listOfNotNull(if (p.uid != null) "Has the app on their phone" else "Guest — no app needed", p.upiId)
                            .joinToString(" · "),
                        color = C.muted,
                        fontSize = 12.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (net != null) {
                    HGap(8)
                    Column(horizontalAlignment = Alignment.End) {
                        SignedMoney(net, fontSizeSp = 15)
                        Text(
                            when {
                                // The sign picks the label: 250 gives "gets back" in green, −250
                                // gives "owes" in red, 0 gives "settled" in the muted color.
                                net > 0 -> "gets back"; net < 0 -> "owes"; else -> "settled"
                            },
                            color = when {
                                net > 0 -> C.green; net < 0 -> C.red; else -> C.muted
                            },
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The same canEdit rule that gates the press handler gates this icon, so it
                // appears exactly on tappable rows.
                if (canEdit) {
                    HGap(6)
                    Icon(Ic.edit, null, Modifier.size(17.dp), tint = C.faint)
                }
            }
        }
    }
}
