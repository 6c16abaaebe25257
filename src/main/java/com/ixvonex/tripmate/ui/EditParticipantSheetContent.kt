/*
 * Shows the participant's avatar, name and whether they use their own phone, then name and UPI
 * fields whose state is held by the caller. Save writes the trimmed values through
 * Cloud.updateParticipant and clears editId. The remove button only sets confirmRemove to true and
 * does not call Cloud itself.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Participant
import com.ixvonex.tripmate.Trip

/** Body of the sheet for editing one participant. */
@Composable internal fun ColumnScope.EditParticipantSheetContent(
    trip: Trip, id: String, p: Participant, meId: String, uid: String, canManage: Boolean,
    name: MutableState<String>, upi: MutableState<String>, badUpi: Boolean,
    editId: MutableState<String?>,
    confirmRemove: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(p.name, 52.dp)
        HGap(14)
        Column {
            Text(p.name, color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = display)
            // A non-null uid marks a participant linked to their own account; a null uid marks a
            // guest.
            Sub(if (p.uid != null) "Has TripMate on their own phone" else "Guest — added by the group", size = 12.5f)
        }
    }

    Labeled("Name") { EditNameField(name) }

    Labeled(
        "UPI id (optional)",
        hint = if (badUpi) "That doesn’t look like a UPI id — they look like name@bank."
               else "Used for the Pay buttons at settle-up. Leave it empty if you would rather not.",
        hintBad = badUpi,
    ) { EditUpiField(upi, badUpi) }

    // Save is disabled while the name is blank or the UPI is flagged bad, so a name of "  " cannot
    // be saved.
    Btn("Save", {
        // An empty UPI is stored as null, so an input of "  " trims to "" and clears any saved id.
        Cloud.updateParticipant(trip, id, name.value.trim(), upi.value.trim().ifEmpty { null }, true, by = uid)
        editId.value = null
    }, Modifier.fillMaxWidth(), enabled = name.value.isNotBlank() && !badUpi)

    // Managers can remove guests, but not themselves.
    if (canManage && p.id != meId && p.uid == null) {
        // The button shows only for guests (null uid) who are not the viewer, and only when
        // canManage is true.
        Btn("Remove from the trip", { confirmRemove.value = true },
            Modifier.fillMaxWidth(), kind = BtnKind.DANGER, small = true, icon = Ic.trash)
        Sub("Their old expenses and payments stay exactly as they are. " +
            "New expenses simply stop being split with them.", size = 12f)
    }
}
