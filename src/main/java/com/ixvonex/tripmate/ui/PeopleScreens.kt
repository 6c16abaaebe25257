/*
 * Builds the two Compose screens that manage who is on a trip: one lists and edits a trip's
 * travellers, the other takes an invited user through joining it. Both read the trip from
 * Live.trip(tripId) and show a loading or gone state until a snapshot arrives. They then derive
 * flags such as membership and creator rights from that snapshot. Changes go out through Cloud
 * calls, and the lists are redrawn from the live trip rather than from local copies. Join actions
 * run through launchSafe, which resets the busy flag and reports the error if a step throws.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Files
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Upi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ---------------------------------------------------------------- People
// ---------------------------------------------------------------------------------------------------------------------
@Composable
fun PeopleScreen(ui: Ui, tripId: String, uid: String) {
    // Live.trip supplies both the snapshot and a loading flag. A null trip with loading false is
    // treated as a trip that no longer exists and shows TripGone. The early return keeps the rest
    // of the screen from reading a null trip.
    val live = Live.trip(tripId)
    val trip = live.trip
    if (trip == null) {
        if (live.loading) Column(Modifier.fillMaxSize().background(C.bg)) {
            TopBar("Travellers", ui::back); Loading()
        } else TripGone(ui, "Travellers")
        return
    }
    // A trip is closed when it is archived or when uid is not among its member uids. Closed hides
    // the invite card and, through canManage, every add, merge and restore control. For example,
    // the creator viewing an archived trip gets closed true and so canManage false.
    val closed = trip.archived || !trip.memberUids.contains(uid)
    val canManage = trip.createdBy == uid && !closed
    val meId = trip.meId(uid)
    val active = trip.active
    // Null when the trip has no bundle yet or nets() yields no value; ParticipantRows receives it
    // as is.
    val nets = live.bundle?.nets()?.getOrNull()

    // Kept as a state object as well as a delegated var because AddGuestNameField receives the
    // state itself. It therefore reads and writes the same flag that opens the sheet.
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    // Holds the id of the participant whose edit sheet is open, or null. It is passed whole to
    // ParticipantRows and EditParticipantSheetContent, so they act on the same state that opens
    // this sheet.
    val editId = remember { mutableStateOf<String?>(null) }
    var editing by editId     // participant id
    var merging by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("Travellers", ui::back, trip.name)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {

            // Invite tools appear only while the trip is open, so archived trips and non-members
            // never see the link or QR code.
            if (!closed) {
                SectionLabel("Invite")
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconTile(Ic.link, C.navySoft, C.navy, 42.dp, 21.dp)
                        HGap(12)
                        Column(Modifier.weight(1f)) {
                            Text("Anyone with this link can join", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(inviteLink(ui.context, trip.id).removePrefix("https://"), color = C.muted, fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                    Gap(10)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Btn("Copy link", {
                            Files.copy(ui.context, "Invite link", inviteLink(ui.context, trip.id)); ui.say("Invite link copied")
                        }, Modifier.weight(1f), BtnKind.SOFT, small = true, icon = Ic.copy)
                        Btn("Share", { invite(ui, trip) }, Modifier.weight(1f), BtnKind.GREEN, small = true, icon = Ic.share)
                    }
                    Gap(8)
                    Btn("Show QR code", { showQr = true }, Modifier.fillMaxWidth(), BtnKind.GHOST, small = true, icon = Ic.qr)
                }
                if (showQr) Sheet("Scan to join", { showQr = false }) {
                    // Keyed on trip.id, so the QR bitmap is built once per trip and not on every
                    // recomposition of the sheet.
                    Image(remember(trip.id) { Files.qr(inviteLink(ui.context, trip.id)).asImageBitmap() }, "Invite QR code",
                        Modifier.fillMaxWidth().aspectRatio(1f))
                }
            }

            // The header count and the rows both come from trip.active, so removed participants
            // are only listed in the section further down.
            SectionLabel("On this trip · ${active.size}")
            Card(padding = 6.dp) { ParticipantRows(active, canManage, meId ?: "", nets, editId, trip)(this) }
            if (canManage) {
                Gap(8)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Btn("Add a guest", { adding = true }, Modifier.weight(1f), BtnKind.SOFT, small = true, icon = Ic.plus)
                    // Merging needs a source and a different target, so this button only appears
                    // with at least two active travellers.
                    if (active.size > 1) Btn("Merge two", { merging = true }, Modifier.weight(1f), BtnKind.GHOST,
                        small = true, icon = Ic.swap)
                }
            }

            // Members who did not create the trip see this hint instead of the manage buttons.
            if (!canManage && !closed) Sub(
                "Only whoever made the trip can add or remove people. You can always change your own name and UPI id — tap yourself above.", size = 12.5f)
            if (closed && trip.archived) Sub("This trip is archived, so the travellers cannot be changed. Reopen it first.", size = 12.5f)

            // Inactive participants stay in trip.participants and are listed here. Restore sends
            // the same update call as removal, but with active = true.
            val removed = trip.participants.filter { !it.active }
            if (removed.isNotEmpty()) {
                SectionLabel("Removed · still in the history")
                Card(padding = 6.dp) {
                    removed.forEachIndexed { i, p ->
                        if (i > 0) Divider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Avatar(p.name, 38.dp, C.card2, C.faint)
                            HGap(12)
                            Column(Modifier.weight(1f)) {
                                Text(p.name, color = C.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text("Their old expenses and payments are kept", color = C.faint, fontSize = 12.sp)
                            }
                            // Brings a removed traveller back onto the trip.
                            if (canManage) Btn("Restore", {
                                Cloud.updateParticipant(trip, p.id, active = true, by = uid)
                            }, kind = BtnKind.GHOST, small = true)
                        }
                    }
                }
            }
            Gap(10)
        }
    }

    // -- add a guest ----------------------------------------------------------------------------
    // A guest has no uid of their own; they still hold a full share of every expense.
    if (adding) {
        // Remembered inside the adding branch, so closing the sheet drops the typed name and
        // reopening starts empty.
        val guestName = remember { mutableStateOf("") }
        var name by guestName
        Sheet("Add a guest", { adding = false }) {
            Sub("Someone travelling with you who does not use the app. They hold a full share of every expense, and you settle up with them yourself.", size = 13.5f)
            Labeled("Their name") { AddGuestNameField(trip, uid, guestName, addingState) }
            Btn("Add to the trip", {
                // Closes the sheet right after the call and names the guest in the message using
                // the trimmed text.
                Cloud.addGuestParticipant(trip, name, uid); adding = false; ui.say("${name.trim()} added")
            }, Modifier.fillMaxWidth(), enabled = name.isNotBlank(), icon = Ic.plus)
        }
    }

    // -- edit a traveller -----------------------------------------------------------------------
    editing?.let { pid ->
        val p = trip.participants.firstOrNull { it.id == pid } ?: return@let
        // Keyed on pid, so switching to another traveller reloads name and UPI id from that
        // participant instead of keeping the previous draft. A null upiId starts as an empty
        // field.
        val name = remember(pid) { mutableStateOf(p.name) }
        val upi = remember(pid) { mutableStateOf(p.upiId ?: "") }
        val confirmRemove = remember(pid) { mutableStateOf(false) }
        var del by confirmRemove
        // A blank UPI id is allowed and is sent as null; only a non-blank invalid one blocks
        // saving.
        val badUpi = upi.value.isNotBlank() && !Upi.valid(upi.value)
        // When the sheet is for the user's own participant, its title is You rather than the name.
        val isMine = pid == meId
        Sheet(if (isMine) "You" else p.name, { editing = null }) {
            EditParticipantSheetContent(trip, pid, p, meId ?: "", uid, canManage, name, upi, badUpi, editId, confirmRemove)
        }
        // The confirm dialog is drawn beside the sheet, not inside it. It shows while del is true;
        // del is the same state the sheet content receives as confirmRemove.
        if (del) Confirm("Remove ${p.name} from this trip? Everything already recorded stays, and you can put them back at any time.",
            "Remove", {
                // Clears the confirm and the edit sheet before sending the removal. It then offers
                // Undo, which sends the same update with active = true.
                del = false
                editing = null
                Cloud.updateParticipant(trip, pid, active = false, by = uid)
                ui.say("${p.name} removed", action = "Undo" to { Cloud.updateParticipant(trip, pid, active = true, by = uid) })
            }, { del = false }, danger = true)
    }

    // -- merge two -------------------------------------------------------------------------------
    if (merging) {
        // Starts with the first active traveller as the source, which needs active to be
        // non-empty. The Merge two button only appears when there are two or more.
        val fromState = remember { mutableStateOf(active.first().id) }
        var from by fromState
        Sheet("Merge two people", { merging = false }) {
            Sub("For when the same person ended up in the list twice. Everything of the first — expenses, splits, payments and kitty — moves to the second, and the first is removed.", size = 13.5f)
            SectionLabel("Move this person…")
            Card(padding = 4.dp) { ParticipantMenuItems(active, meId ?: "", fromState) }
            SectionLabel("…into")
            // Targets are every active traveller except the current source, so nobody can be
            // merged into themselves; choosing a new source above rebuilds this list. Tapping a
            // target closes the sheet first. It then runs mergeParticipant under ui.work with
            // fromState, so it reads the source chosen at that moment.
            active.filter { it.id != from }.forEach { p ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.card2)
                    .press({ merging = false; ui.work("Merging…") { mergeParticipant(trip, p, uid, ui, fromState) } },
                        label = "Merge into ${p.name}")
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(p.name, 36.dp); HGap(12)
                    Text(p.name + if (p.id == meId) " (you)" else "", Modifier.weight(1f), color = C.ink,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Icon(Ic.next, null, tint = C.faint)
                }
            }
        }
    }
}

// -- Join ----------------------------------------------------------------------------------------

@Composable
fun JoinScreen(ui: Ui, tripId: String, uid: String) {
    val live = Live.trip(tripId)
    // inviteName stays null until the lookup returns, and checked tells a pending lookup apart
    // from one that found nothing.
    var inviteName by remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf(ui.name) }
    // Keyed on tripId, so the lookup runs once per invite. Checked turns true whatever the lookup
    // returned, and a null result then shows the link as invalid.
    LaunchedEffect(tripId) { inviteName = Cloud.inviteName(tripId); checked = true }

    // Once the snapshot shows us as a member, the join is done.
    val trip = live.trip
    // Membership comes only from the live snapshot, so it becomes true when the trip data lists
    // uid, whichever step put it there.
    val isMember = trip != null && trip.memberUids.contains(uid)
    // The Join trip button resets joining only on failure, so on success this effect is what
    // clears it once membership shows up.
    LaunchedEffect(isMember) {
        if (isMember) { joining = false }
    }
    // Already a participant by uid: unhide the trip and replace this page with it.
    LaunchedEffect(trip, uid) {
        // Runs on each new snapshot. Once any participant carries uid, the trip is unhidden for
        // this user. The last entry of ui.stack, this join page, is then replaced by the trip page
        // instead of a new page being added.
        if (trip != null && trip.participants.any { it.uid == uid }) {
            Cloud.hideTrip(uid, tripId, false)
            ui.stack[ui.stack.lastIndex] = Page.Trip(tripId)
        }
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("Join trip", ui::back)
        // Branch order matters. It shows loading while the lookup is pending and uid is not a
        // member, an invalid-link notice when the lookup found nothing, the join prompt when a
        // name was found, and otherwise the picker. For example, checked false but isMember true
        // skips straight to the picker.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // A snapshot that shows us as a member skips the spinner even while the invite lookup is
            // still pending.
            if (!checked && !isMember) Loading()
            else if (!isMember && inviteName == null) EmptyState("", "This invite link is not valid",
                "The trip may have been deleted. Ask whoever sent it for a new link.", Ic.link)
            else if (!isMember) {
                Card {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        IconTile(Ic.people, C.navySoft, C.navy, 60.dp, 30.dp)
                        Text("Join “${inviteName}”?", color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            fontFamily = display, textAlign = TextAlign.Center)
                        Sub("You’ll be able to add and edit expenses for this trip.", align = TextAlign.Center)
                        // joining is set before launching so the button is disabled at once.
                        // launchSafe's onFail turns it off again if joinTripAsMember throws.
                        Btn(if (joining) "Joining…" else "Join trip", {
                            joining = true
                            ui.scope.launchSafe(ui, { joining = false }) { joinTripAsMember(tripId, uid, live) }
                        }, Modifier.fillMaxWidth(), enabled = !joining)
                    }
                }
            } else if (trip == null) Loading("Opening trip…")
            else {
                // We're in — pick who we are. Never silently create a second person.
                trip.let { t ->
                    val unclaimed = t.active.filter { it.uid == null }
                    Text("Which traveller are you?", color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        fontFamily = display)
                    Sub("Pick yourself if you’re already in the list, so there aren’t two of you.")
                    // Only active participants with no uid can be claimed. When none are left, the
                    // card shows this notice and the user can only add themselves under a new
                    // name.
                    Card(padding = 6.dp) {
                        if (unclaimed.isEmpty()) Sub("Everyone in the list is already on their own phone.",
                            modifier = Modifier.padding(10.dp))
                        // Picking a row clears the new-name field, and typing a name below clears
                        // the pick, so only one way of joining is ready at a time.
                        unclaimed.forEachIndexed { i, p ->
                            if (i > 0) Divider()
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                .press({ picked = p.id; newName = "" }, label = p.name)
                                .padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Avatar(p.name, 40.dp); HGap(12)
                                Text(p.name, Modifier.weight(1f), color = C.ink, fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold)
                                Tick(picked == p.id)
                            }
                        }
                    }
                    // The claim button appears only after a row is picked and is labelled with
                    // that participant's name from the trip.
                    picked?.let { pick ->
                        Btn("Join as ${t.nameOf(pick)}", {
                            joining = true
                            ui.scope.launchSafe(ui, { joining = false }) { claimAndOpenTrip(t, uid, pick, ui, tripId) }
                        }, Modifier.fillMaxWidth(), enabled = !joining)
                    }
                    Labeled("…or add yourself as someone new") {
                        Field(newName, { newName = it; picked = null }, "Your name", Modifier.fillMaxWidth())
                    }
                    // The last argument keeps this button off while the name is blank or a join
                    // step is running.
                    Btn("Add me & open the trip", {
                        joining = true
                        ui.scope.launchSafe(ui, { joining = false }) { claimNamedAndOpenTrip(t, uid, ui, tripId, newName) }
                    }, Modifier.fillMaxWidth(), BtnKind.GREEN, newName.isNotBlank() && !joining)
                }
            }
        }
    }
}

// Runs a join step; on failure, undoes the busy state and tells the user why.
fun CoroutineScope.launchSafe(ui: Ui, onFail: () -> Unit, block: suspend () -> Unit): Job =
    launch {
        // An Exception thrown by block is caught inside the launched coroutine. onFail runs before
        // the message, so the busy state is cleared even if showing the message fails.
        try {
            block()
        } catch (e: Exception) {
            onFail()
            ui.say("Couldn’t join: ${friendly(e)}", true)
        }
    }
