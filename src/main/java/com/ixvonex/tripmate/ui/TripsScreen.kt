/*
 * Shows the signed-in user's trip list, with a status filter, trip cards and sheets for joining,
 * trip actions, backups and hidden trips. TripsScreen reads the home state from Live, splits off
 * the trips this user has hidden, sorts each visible trip by its tripTime phase, and filters and
 * sorts them for a LazyColumn. The menu, join and hidden-trip sheets are opened by flags held as
 * remembered MutableState, which the list items are also given. TripMenu leads either to
 * BackupSheet or to a confirm step, which runs the Cloud, Vault and Ui calls. DateBox and pickDate
 * connect the platform date picker to ISO date strings. JoinLinkSheet pulls an invite id out of
 * pasted text.
 */
package com.ixvonex.tripmate.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Phase
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle
import com.ixvonex.tripmate.Vault
import com.ixvonex.tripmate.autoCover
import com.ixvonex.tripmate.dateRange
import com.ixvonex.tripmate.phaseLine
import com.ixvonex.tripmate.tripTime
import java.time.LocalDate
import kotlin.math.abs

@Composable
fun TripsScreen(ui: Ui, uid: String) {
    val home = Live.home(uid)
    // Each flag keeps its MutableState holder as well as a delegated var, so the same holder can
    // be handed to the list item builders below while this function reads and writes the plain
    // value.
    val joining = remember { mutableStateOf(false) }
    var showJoin by joining
    val menuFor = remember { mutableStateOf<Trip?>(null) }
    var menuTrip by menuFor
    val hiddenOpen = remember { mutableStateOf(false) }
    var showHidden by hiddenOpen
    // rememberSaveable keeps the chosen chip across configuration changes; a key outside the four
    // listed falls to the else branch and shows every visible trip.
    var filter by rememberSaveable { mutableStateOf("all") } // all | active | upcoming | done
    val trips = home.trips.filter { it.id !in home.hidden }
    val hiddenTrips = home.trips.filter { it.id in home.hidden }
    // Undated trips count as coming up, unless they are archived.
    val phaseOf = trips.associate { it.id to tripTime(it).phase }
    // Sorting works on strings: a null startDate becomes "", which comes after any non-empty date
    // string in descending order, so undated trips sort after dated ones within the same archived
    // group.
    val shown = trips
        .filter {
            when (filter) {
                "active" -> phaseOf[it.id] == Phase.ACTIVE
                "done" -> phaseOf[it.id] == Phase.DONE
                "upcoming" -> phaseOf[it.id] == Phase.UPCOMING ||
                    (phaseOf[it.id] == Phase.UNDATED && !it.archived)
                else -> true
            }
        }
        // Archived last, then the latest start date, then the newest trip.
        .sortedWith(
            compareBy<Trip> { if (it.archived) 1 else 0 }
                .thenByDescending { it.startDate ?: "" }
                .thenByDescending { it.createdAt }
        )
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Trips", Modifier.weight(1f), color = C.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                fontFamily = display)
            Btn("New trip", onClick = { ui.go(Page.NewTrip) }, kind = BtnKind.PRIMARY, small = true, icon = Ic.plus)
        }
        // The suffix follows the count: 1 pending gives "1 change", 3 gives "3 changes".
        if (Cloud.pending > 0) Banner("${Cloud.pending} change${if (Cloud.pending == 1) "" else "s"} waiting to sync — saved on this phone")
        // The chips appear only when some visible trip exists, so a user whose trips are all
        // hidden sees no filter row.
        if (trips.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("all" to "All", "active" to "On now", "upcoming" to "Coming up", "done" to "Finished")
                    .forEach { (k, l) -> Pill(l, filter == k, { filter = k }) }
            }
        }
        LazyColumn(Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 30.dp)) {
            // Loading wins over the empty state, so a new user never sees "Your next adventure starts here"
            // while trips are still arriving.
            if (home.loading) item(content = TripsScreenLambdas.loadingItem)
            else if (trips.isEmpty()) item { EmptyTripsItem(ui) }
            else if (shown.isEmpty()) item(content = TripsScreenLambdas.noMatchesItem)

            // Cards are added after whichever status item was chosen above. While loading, any
            // trips already received still show below the loading item. Keys use trip ids, which
            // must be unique because LazyColumn rejects duplicate keys.
            items(shown.size, key = { shown[it].id }) { TripItemContent(shown, ui, uid, menuFor)(this, it) }
            // The hidden-trips entry is added last in every state, including loading and empty.
            item { HiddenTripsItem(hiddenTrips, joining, hiddenOpen)(this) }
        }
    }
    // These sheets are placed after the Column so they draw over the list. Each one's close
    // callback resets the flag that opened it.
    if (showJoin) JoinLinkSheet(ui) { showJoin = false }
    menuTrip?.let { TripMenu(ui, it, uid) { menuTrip = null } }
    if (showHidden) Sheet("Removed from your list", { showHidden = false }) {
        Sub("These trips are still there for the others. Put one back to see it again.")
        hiddenTrips.forEach { t ->
            MenuRow(t.name, trailing = TripsScreenLambdas.putBackLabel, icon = Ic.trips) {
                // Passing false puts the trip back. hiddenTrips is the list read during this
                // composition, so a size of 1 means the tapped trip was the last hidden one.
                Cloud.hideTrip(uid, t.id, false)
                // Closes the sheet once the last hidden trip is back.
                if (hiddenTrips.size == 1) showHidden = false
            }
        }
    }
}

@Composable
internal fun TripCard(ui: Ui, t: Trip, uid: String, onMenu: () -> Unit) {
    val live = Live.trip(t.id)
    val me = t.meId(uid)
    val bundle = live.bundle
    // This member's balance: positive is owed to them, negative is what they owe.
    val net = if (me != null && !live.loading && bundle != null) bundle.nets().getOrNull()?.get(me) else null
    // spent is null until a bundle exists, and it sums amountPaise over the bundle's live entries.
    val spent = bundle?.live?.sumOf { it.amountPaise }
    val time = tripTime(t)
    Card(Modifier.padding(bottom = 14.dp).press({ ui.go(Page.Trip(t.id)) }, label = "Open ${t.name}"),
        padding = 0.dp) {
        Box(Modifier.fillMaxWidth().height(110.dp)) {
            Cover(t.cover ?: autoCover(t.destination, t.name), Modifier.fillMaxSize())
            // An archived trip shows "ARCHIVED" in place of its phase line.
            val badge = when {
                t.archived -> "ARCHIVED"
                else -> phaseLine(time).uppercase()
            }
            Row(Modifier.padding(10.dp).clip(RoundedCornerShape(99.dp)).background(C.scrim)
                .padding(horizontal = 10.dp, vertical = 5.dp)) {
                Text(badge, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp)
            }
            Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                IconBtn(Ic.dots, "Trip options", onMenu, Color.White, C.scrim, 40.dp)
            }
        }
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)) {
            Text(t.name, fontFamily = display, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                color = C.ink, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a missing date range or destination. A trip with neither and one
            // active member reads just "1 traveller".
            val sub = listOfNotNull(dateRange(t), t.destination,
                "${t.active.size} traveller${if (t.active.size == 1) "" else "s"}").joinToString(" · ")
            Text(sub, color = C.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Gap(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarStack(t.active.map { it.name }, size = 30.dp)
                Box(Modifier.weight(1f))
                if (spent != null && spent > 0L) {
                    Text(Fmt.money(spent), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        fontFamily = display)
                    HGap(8)
                }
                // A non-zero net shows a chip: for example, -2500 reads "you owe " plus
                // Fmt.money(2500) in red. A zero net shows "settled" only if something was spent.
                // Otherwise nothing is shown.
                if (net != null && net != 0L) {
                    Text((if (net > 0L) "you get " else "you owe ") + Fmt.money(abs(net)),
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(if (net > 0L) C.greenSoft else C.redSoft)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (net > 0L) C.green else C.red, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                } else if (net != null && net == 0L && (spent ?: 0L) > 0L) {
                    Text("settled", color = C.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun TripMenu(ui: Ui, t: Trip, uid: String, onClose: () -> Unit) {
    // While the backup sheet or a confirmation is up, the menu sheet is not drawn, so only one
    // sheet is visible at a time.
    var showBackup by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) }
    // The trip's creator gets the delete action; every other member can only hide the trip from
    // their own list.
    val mine = t.createdBy == uid
    if (!showBackup && confirm == null) Sheet(t.name, onClose) {
        MenuRow("Open", icon = Ic.trips) { onClose(); ui.go(Page.Trip(t.id)) }
        MenuRow("Save backup", sub = "Excel, a PDF report, or a full file you can bring back later",
            icon = Ic.archive) { showBackup = true }
        if (mine) MenuRow("Delete this trip", sub = "Removes it for everyone, photos included",
            icon = Ic.trash) { confirm = "delete" }
        else MenuRow("Remove from my list", sub = "The others keep it; you can put it back",
            icon = Ic.trash) { confirm = "hide" }
    }
    // BackupSheet receives the menu's onClose, so picking an export or dismissing the sheet closes
    // the whole menu.
    if (showBackup) BackupSheet(ui, t.id, uid, onClose)
    when (confirm) {
        "delete" -> Confirm(
            "“${t.name}” will be deleted for EVERYONE in the group: all expenses, the kitty and payments — and this phone's photos, diary and documents for it. This cannot be undone.\n\nTip: use “Save backup” first to keep a copy.",
            "Delete for everyone",
            {
                // The confirm state and the menu are cleared before the work starts. The deletion
                // then removes the cloud trip, then this phone's stored data for it, then calls
                // leaveTrip, in that order inside ui.work.
                confirm = null
                onClose()
                ui.work("Deleting the trip…") {
                    Cloud.deleteTrip(t.id)
                    Vault.forget(ui.context, t.id)
                    ui.leaveTrip(t.id)
                }
            },
            { confirm = null },
            danger = true, title = "Delete this trip?")
        "hide" -> Confirm(
            "“${t.name}” will disappear from your list. The others still have it, and you can put it back from the bottom of your trips.",
            "Remove",
            {
                confirm = null
                onClose()
                // The trip is hidden and left. The Undo action only un-hides it and does not
                // reopen the trip.
                Cloud.hideTrip(uid, t.id, true)
                ui.leaveTrip(t.id)
                ui.say("Removed from your list", action = "Undo" to { Cloud.hideTrip(uid, t.id, false) })
            },
            { confirm = null },
            title = "Remove from my list?")
        else -> {}
    }
}

/** Save a copy of a trip — a spreadsheet, a PDF, or a full file to bring back. */
@Composable
fun BackupSheet(ui: Ui, tripId: String, uid: String, onClose: () -> Unit) {
    // Each row closes the sheet before its export starts under ui.work with its own progress
    // message.
    Sheet("Save backup", onClose) {
        MenuRow("Excel", sub = "Every expense, kitty payment and settlement — opens in Excel or Google Sheets",
            icon = Ic.doc) { onClose(); ui.work("Making the Excel file…") { exportExcel(ui, tripId) } }
        MenuRow("PDF report", sub = "Totals, who paid what, settle up and every expense",
            icon = Ic.receipt) { onClose(); ui.work("Making the PDF…") { exportPdf(ui, tripId, uid) } }
        MenuRow("Full backup file", sub = "Everything, to bring the trip back later with “Restore trip”",
            icon = Ic.archive) { onClose(); ui.work("Collecting the whole trip…") { backupTrip(ui, tripId) } }
    }
}

/** The trip's bundle: the live copy when it is loaded and no history is needed, else fetched. */
internal suspend fun bundleFor(tripId: String, history: Boolean): TripBundle {
    // A history request or a trip still loading goes straight to Cloud.fetchBundle. A loaded live
    // trip whose bundle is null also falls through the elvis to the fetch.
    val live = Live.trip(tripId).takeIf { !it.loading && !history }
    return live?.bundle ?: Cloud.fetchBundle(tripId, history)
}

@Composable
fun DateBox(context: Context, iso: String?, onPick: (String?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.card)
            .border(1.5.dp, C.line, RoundedCornerShape(16.dp))
            .press({ pickDate(context, iso, onPick) }, label = "Pick a date")
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Ic.calendar, null, Modifier.size(18.dp), tint = C.muted)
        HGap(8)
        // A set date is formatted through Texts.date, and an unset one shows the prompt in the
        // faint colour.
        Text(iso?.let { Texts.date(it) } ?: "Pick a date", Modifier.weight(1f),
            color = if (iso == null) C.faint else C.ink, fontSize = 15.sp, maxLines = 1)
        if (iso != null) {
            // The clear icon is shown only when a date is set, and it reports null through the
            // same onPick.
            Icon(Ic.close, "Clear date",
                Modifier.size(18.dp).clip(RoundedCornerShape(9.dp)).press({ onPick(null) }, label = "Clear date"),
                tint = C.muted)
        }
    }
}

fun pickDate(context: Context, iso: String?, onPick: (String?) -> Unit) {
    // An unparsable date opens the picker on today.
    val date = iso?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    // DatePickerDialog counts months from 0, hence -1 going in and +1 coming out. Picking March
    // gives month 2, which becomes LocalDate month 3, and toString hands back an ISO yyyy-MM-dd
    // string.
    DatePickerDialog(context, { _, year, month, day ->
        onPick(LocalDate.of(year, month + 1, day).toString())
    }, date.year, date.monthValue - 1, date.dayOfMonth).show()
}

/** A sheet to paste an invite link and open it. */
@Composable
private fun JoinLinkSheet(ui: Ui, onClose: () -> Unit) {
    // The text is held in remember, not rememberSaveable, so it starts empty each time the sheet
    // opens.
    var link by remember { mutableStateOf("") }
    // Pull the invite id out of any paste: …/join/ID or a bare id.
    val invite = Regex("/join/([A-Za-z0-9]+)").find(link)?.groupValues?.get(1)
        ?: link.trim().takeIf { it.matches(Regex("^[A-Za-z0-9]{15,40}$")) }
    Sheet("Join a trip", onClose) {
        Sub("Paste the invite link a friend sent you. (Tapping the link in WhatsApp opens TripMate by itself too.)")
        Field(link, { link = it }, placeholder = "https://invites.example/join/…",
            label = "Invite link", modifier = Modifier.fillMaxWidth(),
            keyboard = "email")
        // The button is enabled only while invite is non-null, and the !! depends on that. For
        // example, "…/join/abc123" yields "abc123", while text with no /join/ part that is not
        // 15–40 letters or digits leaves it disabled.
        Btn("Open the invite", onClick = { onClose(); ui.go(Page.Join(invite!!)) },
            enabled = invite != null, modifier = Modifier.fillMaxWidth())
    }
}
