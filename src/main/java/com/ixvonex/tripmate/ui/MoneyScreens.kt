/*
 * Compose screens for a trip's shared kitty and for settling debts, both driven by the live trip
 * state from Live.trip. KittyScreen either prompts to enable the kitty or shows its balance,
 * contributions and kitty-paid expenses, and opens two sheets through remembered flags to add a
 * contribution or pick a holder. SettleScreen turns the bundle's net balances into transfers,
 * simplified or direct, and lists each one in a TransferCard. A card asks for confirmation before
 * its callback records a settlement through Cloud.addSettlement, marked UPI or cash depending on
 * what upiOf finds for the recipient.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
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
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.KITTY
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Money
import com.ixvonex.tripmate.Transfer
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.Upi
import java.time.LocalDate

/* ---------- Kitty ---------- */

@Composable
fun KittyScreen(ui: Ui, tripId: String, uid: String) {
    val live = Live.trip(tripId)
    // With no trip loaded, a loading bar shows while loading and TripGone shows afterwards; the
    // return leaves the composable so nothing below is drawn.
    val trip = live.trip ?: run {
        if (live.loading) {
            Column(Modifier.fillMaxSize().background(C.bg)) { TopBar("Kitty", KittyBackAction(ui)); Loading() }
        } else TripGone(ui, "Kitty")
        return
    }

    // Editing needs an unarchived trip and membership, and owner status also needs both, so the
    // creator of an archived trip is not treated as owner here.
    val canEdit = !trip.archived && uid in trip.memberUids
    val isOwner = trip.createdBy == uid && canEdit
    val mine = trip.meId(uid)

    // The state objects are kept as well as delegated so they can be handed to KittyHolderRow and
    // KittyAddSheet, which can flip them.
    val adding = remember { mutableStateOf(false) }
    var contributeOpen by adding
    val pickingHolder = remember { mutableStateOf(false) }
    var holderOpen by pickingHolder

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("Kitty", KittyBackAction(ui))
        if (!trip.kittyEnabled) {
            Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("👛", fontSize = 40.sp); Gap(12)
                Sub("A kitty is a shared pot everyone chips into. Expenses paid from it split normally; the leftover is refunded automatically at settle-up.", size = 14f, align = TextAlign.Center)
                Gap(16)
                if (isOwner) {
                    Btn("Turn on the kitty", { Cloud.updateTripMeta(trip, mapOf("kittyEnabled" to true), uid) }, Modifier.fillMaxWidth())
                } else Sub("Only the trip owner can turn on the kitty.", size = 12f)
            }
            // Column's content lambda is inline, so this return exits KittyScreen itself and the
            // sheet blocks at the end are skipped too.
            return
        }

        // Only expenses that are not deleted and are flagged fromKitty count as kitty spending,
        // while collected sums every contribution in the list.
        val kitty = live.expenses.filter { !it.deleted && it.fromKitty }
        val collected = live.contributions.sumOf { it.amountPaise }
        val spent = kitty.sumOf { it.amountPaise }
        val left = collected - spent
        // The percentage left of the pot is rounded through Money.jsRound and clamped at zero when
        // overspent. For example, collected 10000 and spent 2500 gives left 7500 and 75. When
        // nothing was collected it is 0, which avoids dividing by zero.
        val pct = if (collected > 0) maxOf(0L, Money.jsRound(100 * (left.toDouble() / collected))) else 0L
        // The balance is low when less than 15% remains, e.g. 1400 left of 10000 collected.
        val low = collected > 0 && left < collected * 0.15

        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Card { KittyBalanceColumn(left, collected, pct, low) }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                listOf("Collected" to collected, "Spent" to spent, "Left" to left).forEach { (label, amt) ->
                    Card(Modifier.weight(1f), padding = 10.dp) {
                        KittyLabeledAmount(label, amt)
                    }
                }
            }

            // Holder
            Card(padding = 4.dp) { KittyHolderRow(trip, isOwner, pickingHolder) }

            SectionLabel("Contributions")
            if (live.contributions.isEmpty()) {
                Card { EmptyState("🫙", "No contributions yet") }
            } else {
                // If uid has no participant, an empty string is passed in place of the caller's
                // id.
                Card(padding = 0.dp) { KittyContributionList(live, mine ?: "", trip) }
            }

            if (canEdit) Btn("+ Add contribution", { contributeOpen = true }, Modifier.fillMaxWidth(), BtnKind.GHOST)

            if (kitty.isNotEmpty()) {
                SectionLabel("Paid from kitty")
                Card(padding = 0.dp) {
                    // Kitty expenses are ordered by their dateISO strings, largest first.
                    kitty.sortedByDescending { it.dateISO }.forEachIndexed { i, e ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(e.description, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Sub("${e.dateISO} · ${e.paidBy.joinToString { trip.nameOf(it.participantId) }}")
                            }
                            Text(Fmt.money(e.amountPaise), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // A divider goes between rows only, never after the last one.
                        if (i < kitty.size - 1) HorizontalDivider()
                    }
                }
            }
            Gap(30)
        }
    }

    // The sheet's fields are remembered inside this branch, so closing and reopening resets payer,
    // amount and date. The date defaults to today as yyyy-MM-dd.
    if (contributeOpen) {
        val by = remember { mutableStateOf(mine) }
        val amount = remember { mutableStateOf("") }
        val date = remember { mutableStateOf(LocalDate.now().toString()) }
        // The typed rupee text is converted to paise again on every recomposition.
        val amt = Fmt.rupeesToPaise(amount.value)
        Sheet("Add contribution", { contributeOpen = false }) {
            // KittyAddSheet returns a lambda, which is invoked here with the sheet's scope.
            KittyAddSheet(trip, amt, uid, mine ?: "", by, amount, ui, date, adding)(this)
        }
    }
    if (holderOpen) {
        Sheet("Who is holding the kitty?", { holderOpen = false }) {
            trip.participants.forEach { p ->
                MenuRow(if (p.id == mine) "${p.name} (you)" else p.name, trailing = { KittyHolderTick(trip, p)() }) {
                    // Tapping a row writes the chosen holder's id to the trip and closes the
                    // sheet.
                    Cloud.updateTripMeta(trip, mapOf("kittyHolderParticipantId" to p.id), uid); holderOpen = false
                }
            }
        }
    }
}

/* ---------- Settle ---------- */

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettleScreen(ui: Ui, tripId: String, uid: String) {
    val live = Live.trip(tripId)
    val trip = live.trip ?: run {
        if (live.loading) {
            Column(Modifier.fillMaxSize().background(C.bg)) { TopBar("Settle up", ui::back); Loading() }
        } else TripGone(ui, "Settle up")
        return
    }
    // The bundle is asserted non-null once a trip exists, so a null bundle here throws.
    val b = live.bundle!!
    val readOnly = trip.archived || uid !in trip.memberUids
    var simplify by remember { mutableStateOf(true) }
    // UPI ids loaded for the trip's participants.
    var upis by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on the participant list, so the UPI ids reload whenever participants change.
    LaunchedEffect(trip.participants) { upis = loadUpis(trip) }

    // nets is a Result. On failure, transfers fall back to empty and the Diagnostic branch below
    // explains why.
    val nets = b.nets()
    val transfers = nets.getOrNull()?.let {
        // Simplifying works from the net balances alone. Direct mode instead passes each live
        // expense, contribution and settlement's own net, giving one transfer per original debt.
        if (simplify) Money.simplifyDebts(it)
        else Money.directDebts(b.live.map { x -> x.net() }, b.contributions.map { x -> x.net() }, b.settlements.map { x -> x.net() })
    } ?: emptyList()

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("Settle up", ui::back)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Fewest possible transfers", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Sub("Uncheck to mirror the original debts 1:1")
                    }
                    Checkbox(simplify, { simplify = it })
                }
            }
            if (nets.isFailure) {
                Diagnostic(nets.exceptionOrNull()?.message ?: "")
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val balances = nets.getOrNull().orEmpty()
                    trip.participants.forEach { p ->
                        val n = balances[p.id] ?: 0L
                        // A negative balance is shown as a minus sign before the formatted
                        // absolute value, e.g. -2500 becomes "-" followed by Fmt.money(2500).
                        Text("${p.name} ${if (n >= 0) Fmt.money(n) else "-${Fmt.money(-n)}"}", fontSize = 12.sp)
                    }
                }

                // The label is singular only for exactly one transfer.
                SectionLabel("${transfers.size} transfer${if (transfers.size == 1) "" else "s"} to clear")
                if (transfers.isEmpty()) EmptyState("🎉", "Everyone is settled up")
                transfers.forEach { t ->
                    val upi = upiOf(trip, upis, t.to)
                    TransferCard(ui, trip, t, upi, readOnly) {
                        // The UPI id is looked up again at the moment of settling, so an id that
                        // finished loading after this card was first drawn still counts. An id that
                        // fails Upi.valid, and a kitty payout, are always recorded as cash.
                        val settleUpi = upiOf(trip, upis, t.to)
                        Cloud.addSettlement(trip.id, t.from, t.to, t.amountPaise, if (settleUpi != null && Upi.valid(settleUpi) && t.from != KITTY) "upi" else "cash",
                            null, trip.nameOf(t.from), trip.nameOf(t.to), uid)
                        ui.say("Marked as settled")
                    }
                }
            }

            if (b.settlements.isNotEmpty()) {
                SectionLabel("Earlier")
                Card(padding = 0.dp) {
                    b.settlements.forEachIndexed { i, s ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The KITTY sentinel id has no participant, so it is shown as
                                // "Kitty" rather than resolved through nameOf.
                                val from = if (s.fromParticipantId == KITTY) "Kitty" else trip.nameOf(s.fromParticipantId)
                                val to = trip.nameOf(s.toParticipantId)
                                Text("$from → $to", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Sub(if (s.method == "upi") "UPI" else "Cash")
                            }
                            Text(Fmt.money(s.amountPaise), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        if (i < b.settlements.size - 1) HorizontalDivider()
                    }
                }
            }
            Gap(30)
        }
    }
}

/** The recipient's UPI id: the one on the participant, else the one loaded for that id. */
private fun upiOf(trip: Trip, upis: Map<String, String>, id: String): String? {
    // A non-null upiId on the participant wins over the loaded map without any validity check;
    // callers check Upi.valid themselves.
    trip.participants.firstOrNull { it.id == id }?.upiId?.let { return it }
    return upis[id]
}

@Composable
private fun TransferCard(ui: Ui, trip: Trip, t: Transfer, upi: String?, readOnly: Boolean, onSettle: () -> Unit) {
    val fromKitty = t.from == KITTY
    val to = trip.nameOf(t.to)
    // Only a recipient with a valid UPI id gets the remind button and payment options; anyone else
    // gets a hint to add one.
    val payable = upi != null && Upi.valid(upi)

    var expanded by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // The payment note is the trip name plus " settle", cut to 50 characters.
    val note = (trip.name + " settle").take(50)
    val bg = if (fromKitty) C.orangeSoft else C.card
    val border = if (fromKitty) C.orange.copy(alpha = .35f) else C.line

    Card(color = bg, border = border) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val from = if (fromKitty) "Kitty" else trip.nameOf(t.from)
                Text("$from → $to", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("${Fmt.money(t.amountPaise)}${if (fromKitty) " from kitty" else ""}", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            // Settle only raises the confirm dialog, and onSettle runs after the user confirms.
            Btn("Settle", { confirm = true }, enabled = !readOnly)
            // The remind button toggles the UPI options, and it shows busy while UpiOptions is
            // between its start and done callbacks.
            if (payable) RemindBtn(to = to, amount = t.amountPaise, note = note, busy = working) {
                expanded = !expanded
            }
        }
        if (!payable) {
            Gap(5)
            Sub("Add $to's UPI id to send them a reminder.")
        }
        // The repeated null check lets upi smart-cast to a non-null String for UpiOptions.
        if (payable && expanded && upi != null) {
            UpiOptions(upi, t.amountPaise, note, onStart = { working = true }, onDone = { working = false })
        }
    }
    // Both dialog actions clear confirm first, so the dialog closes whether the settlement is
    // recorded or cancelled.
    if (confirm) Confirm(
        "Record that ${if (fromKitty) "the kitty" else trip.nameOf(t.from)} paid $to ${Fmt.money(t.amountPaise)}?",
        "Mark settled", { confirm = false; onSettle() }, { confirm = false },
    )
}
