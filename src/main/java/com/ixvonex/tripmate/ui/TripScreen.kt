/*
 * Draws one trip's page from the live holder for that trip: a loading screen or a gone screen
 * until the trip exists, then a lazy list with a header, sticky tabs, shared content and either
 * the expense list or the overview items. The tab shown is kept in remembered state and written
 * back into ui.tripTab after each composition, so it can be restored on a later visit. Three more
 * remembered values (menu, backup, confirm) decide which one of the menu sheet, the backup sheet
 * or a confirm dialog is drawn over the list. The delete and hide dialogs close the menu before
 * they act.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.stats
import com.ixvonex.tripmate.tripTime

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TripScreen(ui: Ui, tripId: String, uid: String, tab: String) {
    // The live holder for this trip supplies trip, loading and bundle for everything below.
    val live = Live.trip(tripId)
    // Plan and Places read the plan lists, so they are listened to from the hub on.
    LaunchedEffect(tripId) { live.startPlan() }
    // With no trip yet, this shows a top bar and Loading while loading, else TripGone; the return
    // skips the list, the sheets and the dialogs.
    val trip = live.trip ?: run {
        if (live.loading) {
            Column(Modifier.fillMaxSize().background(C.bg)) { TopBar("Trip", ui::back); Loading() }
        } else TripGone(ui, "Trip")
        return
    }
    // The bundle is read as present whenever the trip is.
    val bundle = live.bundle!!
    // A tab asked for by the page wins; the plain overview falls back to the tab last used here.
    val selected = remember(tripId, tab) { mutableStateOf(if (tab != "overview") tab else ui.tripTab[tripId] ?: tab) }
    val current = selected.value
    // SideEffect runs after each composition that succeeds, so the map always holds the tab on
    // screen; for example, picking "expenses" and later coming back with tab "overview" opens on
    // "expenses".
    SideEffect { ui.tripTab[tripId] = current }
    val menu = remember { mutableStateOf(false) }
    val backup = remember { mutableStateOf(false) }
    // Empty means no dialog; "delete" and "hide" choose the matching Confirm below.
    val confirm = remember { mutableStateOf("") }

    val isMember = uid in trip.memberUids
    val isCreator = trip.createdBy == uid
    // Archived trips and non-members only look: no inviting and no adding.
    val readOnly = trip.archived || !isMember
    val me = trip.meId(uid)
    val netsResult = bundle.nets()
    // A failed nets() result gives null here, which hides the balance item, while the full Result
    // still goes to the shared content item.
    val nets = netsResult.getOrNull()

    LazyColumn(Modifier.fillMaxSize().background(C.bg).statusBarsPadding(), contentPadding = PaddingValues(bottom = 30.dp)) {
        item { TripHeaderItem(trip, tripTime(trip), ui, readOnly, menu) }
        // stickyHeader is the experimental API that the opt-in on this function covers.
        stickyHeader { TripTabsHeader(ui, trip, selected) }
        item { with(TripScreenItemContent(trip, isCreator, uid, isMember, nets, netsResult)) { Content() } }
        // Any value other than "expenses", including "overview", draws the overview branch.
        when (selected.value) {
            "expenses" -> {
                val spends = bundle.live
                if (spends.isEmpty()) item(content = TripScreenLambdas.noExpensesItem)
                else item {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Card(padding = 4.dp) { SpendRows(spends, ui, trip)(this) }
                    }
                }
                if (!readOnly) item {
                    Btn("Expense", { ui.go(Page.Expense(trip.id, null)) },
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), icon = Ic.plus)
                }
            }
            else -> {
                item { with(OverviewBudgetItem(bundle, stats(bundle), isCreator, ui, trip)) { Content() } }
                if (nets != null) item { with(OverviewBalanceItem(ui, trip, nets, me ?: "", bundle)) { Content() } }
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Gap(18)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            QuickAction("People", Ic.people, false, Modifier.weight(1f)) { ui.go(Page.People(trip.id)) }
                            QuickAction("Kitty", Ic.kitty, false, Modifier.weight(1f)) { ui.go(Page.Kitty(trip.id)) }
                            QuickAction("Settle up", Ic.settle, false, Modifier.weight(1f)) { ui.go(Page.Settle(trip.id)) }
                            QuickAction("Insights", Ic.insights, false, Modifier.weight(1f)) { ui.go(Page.Summary(trip.id)) }
                        }
                        Gap(12)
                        Card(padding = 4.dp) {
                            MenuRow("Fuel", sub = "Fill-ups, mileage and cost per km", icon = Ic.fuel) { ui.go(Page.Fuel(trip.id)) }
                            Divider()
                            MenuRow("Replay", sub = "The trip day by day", icon = Ic.camera) { ui.go(Page.Replay(trip.id)) }
                            Divider()
                            MenuRow("History", sub = "Who changed what, and when", icon = Ic.clock) { ui.go(Page.History(trip.id)) }
                        }
                    }
                }
            }
        }
    }

    // Clears only the menu flag; the backup and confirm states are reset by their own handlers.
    val closeMenu = { menu.value = false }
    // One sheet at a time: the menu steps aside while the backup sheet or a confirm is open.
    if (menu.value && !backup.value && confirm.value.isEmpty()) Sheet(trip.name, closeMenu) {
        TripMenuItems(closeMenu, ui, trip, isCreator, uid, backup, confirm)
    }
    // Dismissing the backup sheet also closes the menu, or the menu would come back once backup is
    // false.
    if (backup.value) BackupSheet(ui, trip.id, uid) { backup.value = false; closeMenu() }
    when (confirm.value) {
        "delete" -> Confirm(
            "“${trip.name}” will be deleted for EVERYONE in the group: all expenses, the kitty and payments — and this phone's photos, diary and documents for it. This cannot be undone.\n\nTip: use “Save backup” first to keep a copy.",
            "Delete for everyone",
            {
                // Clearing confirm and the menu before the work starts means neither the dialog
                // nor the menu is drawn again while the trip is being deleted.
                confirm.value = ""
                closeMenu()
                ui.work("Deleting the trip…") { deleteTripAndLeave(trip, ui) }
            },
            { confirm.value = "" },
            danger = true, title = "Delete this trip?")
        "hide" -> Confirm(
            "“${trip.name}” will disappear from your list. The others still have it, and you can put it back from the bottom of your trips.",
            "Remove",
            {
                confirm.value = ""
                closeMenu()
                Cloud.hideTrip(uid, trip.id, true)
                ui.leaveTrip(trip.id)
                // Undo calls the same hideTrip with false, putting the trip back on the list after
                // leaveTrip has already left the page.
                ui.say("Removed from your list", action = "Undo" to { Cloud.hideTrip(uid, trip.id, false) })
            },
            { confirm.value = "" },
            title = "Remove from my list?")
        else -> {}
    }
}
