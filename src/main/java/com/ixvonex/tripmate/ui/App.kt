/*
 * Decides which top-level screen to show and draws the overlays that sit above every screen. The
 * order of checks is splash, missing online settings, onboarding, sign-in, asking for a name, and
 * then the main app. The shared Ui object carries page, stack, busy text, toast and offered file
 * between this shell and every screen. Each composition stores lambdas on Ui that start the save
 * and open launchers, so screens can start file pickers without holding the launchers themselves.
 * joinLink and openTrip are one-shot requests: each is cleared to null as soon as it is read.
 */
package com.ixvonex.tripmate.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.ixvonex.tripmate.Backup
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Files
import com.ixvonex.tripmate.Made
import com.ixvonex.tripmate.Prefs
import com.ixvonex.tripmate.SignInProblem
import kotlinx.coroutines.delay

/** Any of the four tab roots. */
fun Page.isTab() =
    this == Page.Home || this == Page.Trips || this == Page.Insights || this == Page.More

/**
 * Turn a raw error into a message fit to show. Sign-in and backup
 * errors keep their own text; anything else gets a general wording.
 */
fun friendly(e: Throwable): String {
    // A null message becomes empty, so the text checks below all fail and fall through to the
    // general wording.
    val msg = e.message ?: ""
    // These two error types return their message unchanged, even when it is empty.
    if (e is SignInProblem || e is Backup.NotABackup) return msg
    // The checks run in order, so a message holding both "PERMISSION_DENIED" and "network" gets
    // the permission wording.
    if (msg.contains("PERMISSION_DENIED", ignoreCase = true)) {
        return "Not allowed - only the trip owner can do that."
    }
    // The matching ignores case, so "Network error" or "device is OFFLINE" both give the
    // no-internet message.
    if (msg.contains("UNAVAILABLE", ignoreCase = true) ||
        msg.contains("offline", true) || msg.contains("network", true)
    ) return "No internet. Please connect and try again."
    return "Something went wrong. Please try again."
}

/**
 * The caller sets joinLink or openTrip to a non-null value to ask for navigation once signed in;
 * both are set back to null here once handled.
 */
@Composable
fun TripMateApp(
    activity: Activity,
    joinLink: MutableState<String?>,
    openTrip: MutableState<String?> = remember { mutableStateOf(null) },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ui is remembered, so one instance lives for this composition and every screen shares it.
    val ui = remember { Ui(context, activity, scope) }
    // splash starts true and the effect below clears it about 500 ms after first composition;
    // LaunchedEffect(Unit) runs only once.
    var splash by remember { mutableStateOf(true) }
    // Reactive too: finishing onboarding recomposes on the spot.
    var onboarded by remember { mutableStateOf(Prefs.onboarded(context)) }
    LaunchedEffect(Unit) {
        delay(500)
        splash = false
    }

    // Save-to-phone launcher. The file travels through state so the
    // launcher's result can find the file being saved.
    var madeToSave by remember { mutableStateOf<Made?>(null) }
    // The result callback reads madeToSave. If it is null nothing happens. A null dest means the
    // picker was cancelled, so no message is shown, but madeToSave is still cleared.
    val saveLauncher = rememberLauncherForActivityResult(SaveFile()) { dest ->
        val file = madeToSave
        if (file != null) {
            if (dest != null) {
                // writeTo's Boolean picks both the toast text and its bad styling.
                val saved = Files.writeTo(context, dest, file)
                ui.say(
                    if (saved) "Saved ${file.name}" else "Could not save the file",
                    bad = !saved,
                )
            }
            madeToSave = null
        }
    }
    // Open-file launcher; the picked file's contents go to ui.onFilePicked.
    val openLauncher = rememberLauncherForActivityResult(OpenFile()) { source ->
        val pick = ui.onFilePicked ?: return@rememberLauncherForActivityResult
        ui.onFilePicked = null
        // A cancelled pick passes null to the callback; otherwise the callback gets whatever
        // Files.read returns.
        pick(source?.let { Files.read(context, it) })
    }
    // These lambdas are reassigned on every composition so they always use the current launchers.
    // madeToSave is set before launch so the result callback can find the file.
    ui.saveLauncher = {
        madeToSave = it
        saveLauncher.launch(it)
    }
    ui.openLauncher = { openLauncher.launch(Unit) }

    // Cloud.user is read during composition; the branches below depend on it being null or not.
    val user = Cloud.user

    Box(Modifier.fillMaxSize().background(C.bg)) {
        // Branch order matters. A signed-out user who has not onboarded sees onboarding. Finishing
        // it sets onboarded, and the recomposition moves to SignInScreen.
        when {
            splash -> Splash()
            !Cloud.configured -> Problem("TripMate is not set up yet (online settings missing).")
            // Onboarding comes first, then sign-in.
            user == null && !onboarded -> OnboardingScreen {
                Prefs.setOnboarded(context)
                onboarded = true
            }
            user == null -> SignInScreen(ui)
            // Ask for a name while none is set.
            ui.name.isBlank() -> NameScreen(ui)
            else -> {
                // Re-runs whenever the uid or the name changes, so a renamed user is passed to
                // ensureUserDoc again.
                LaunchedEffect(user.uid, ui.name) {
                    Cloud.ensureUserDoc(user.uid, ui.name)
                }
                // The link is cleared before navigating so the effect does not fire again for it.
                // The page is only pushed when not already showing that join page.
                LaunchedEffect(joinLink.value, user.uid) {
                    val link = joinLink.value
                    if (link != null) {
                        joinLink.value = null
                        if (ui.page != Page.Join(link)) ui.go(Page.Join(link))
                    }
                }
                // An "id|tab" request opens that trip page directly.
                LaunchedEffect(openTrip.value, user.uid) {
                    val openLink = openTrip.value
                    if (openLink != null) {
                        openTrip.value = null
                        // For example, "abc|expenses" gives id "abc" and tab "expenses", while
                        // plain "abc" gives tab "overview". Parts after the second are ignored.
                        val parts = openLink.split('|')
                        val id = parts[0]
                        val tab = if (parts.size > 1) parts[1] else "overview"
                        // The chosen tab is recorded per trip before navigating.
                        ui.tripTab[id] = tab
                        if (ui.page != Page.Trip(id, tab)) {
                            ui.go(Page.Trip(id, tab))
                        }
                    }
                }
                AskToNotify(ui, user.uid)
                // Back pops when the stack holds more than one page, otherwise it returns to Home.
                // On the Home root the handler is disabled, so the system handles back.
                BackHandler(enabled = ui.stack.size > 1 || ui.page != Page.Home) {
                    if (ui.stack.size > 1) ui.back() else ui.tab(Page.Home)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                  // Content is capped at 640 dp wide and centred, so on wide screens the pages
                  // stay readable.
                  Column(Modifier.fillMaxHeight().widthIn(max = 640.dp)) {
                    Box(Modifier.weight(1f)) {
                            // Keyed on ui.page. ui.forward picks the slide direction, and the
                            // slide starts a quarter of the width off-centre: w / 4 from the
                            // right, -w / 4 from the left.
                            AnimatedContent(
                                targetState = ui.page,
                                transitionSpec = {
                                    if (targetState.isTab() && initialState.isTab()) {
                                        // Switching main tabs stays put: a quick fade.
                                        fadeIn(tween(160)) togetherWith fadeOut(tween(120))
                                    } else {
                                        // Going forward slides in from the right,
                                        // going back from the left.
                                        (slideInHorizontally(tween(240)) { w ->
                                            if (ui.forward) w / 4 else -w / 4
                                        } + fadeIn(tween(200))) togetherWith
                                            // On a non-tab change the old page only fades out,
                                            // while the new one slides and fades in.
                                            fadeOut(tween(140))
                                    }
                                },
                                label = "screens",
                            ) { page ->
                                Screen(ui, page, user.uid, user)
                            }
                        }
                        // The bottom bar is shown only on the four tab roots and hidden on deeper
                        // pages.
                        if (ui.page.isTab()) {
                            BottomBar(ui, user.uid)
                        }
                    }
                  }
                }
        }

        // A file just made: save it to the phone or send it.
        ui.offered?.let { made ->
            Sheet(made.name, { ui.offered = null }) {
                // The sheet is shown while ui.offered is non-null; dismissing it sets offered to
                // null.
                Sub("Keep it on this phone, or send it to WhatsApp, Gmail or Google Drive.")
                MenuRow(
                    "Save to phone",
                    sub = "Choose a folder, e.g. Downloads",
                    icon = Ic.download,
                ) {
                    // The sheet is closed before saving. If no save launcher has been set yet, the
                    // safe call does nothing.
                    ui.offered = null
                    ui.saveLauncher?.invoke(made)
                }
                MenuRow(
                    "Send…",
                    sub = "WhatsApp, Gmail, Google Drive…",
                    icon = Ic.share,
                ) {
                    // Closed first, then the file is passed to Files.send.
                    ui.offered = null
                    Files.send(context, made)
                }
            }
        }

        // While busy, a scrim swallows every tap.
        ui.busy?.let {
            // The clickable has no indication and an empty onClick, so taps under the scrim are
            // consumed without feedback. The scrim is drawn after the pages, so it sits on top of
            // them.
            Box(
                Modifier.fillMaxSize().background(Color(0x660D111C)).clickable(
                    interactionSource = remember {
                        MutableInteractionSource()
                    },
                    indication = null,
                    onClick = {},
                ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(C.card)
                        .padding(26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    CircularProgressIndicator(
                        color = C.navy,
                    )
                    // Shows the busy text itself, held in ui.busy.
                    Text(
                        it,
                        color = C.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // toastAction is a label and action pair. onAction is null when there is no pair,
        // otherwise it wraps the pair's action in a lambda.
        Toast(ui.toast, ui.toastBad,
            actionLabel = ui.toastAction?.first,
            onAction = ui.toastAction?.let { a -> { a.second() } })
    }
}

/**
 * Maps each Page to its screen. Insights opens the insights screen with no trip, while Summary
 * opens the same screen for one trip.
 */
@Composable
private fun Screen(ui: Ui, page: Page, uid: String, user: FirebaseUser) {
    when (page) {
        Page.Home -> HomeScreen(ui, uid)
        Page.Trips -> TripsScreen(ui, uid)
        Page.NewTrip -> NewTripScreen(ui, uid)
        is Page.EditTrip -> EditTripScreen(ui, page.tripId, uid)
        is Page.Trip -> TripScreen(ui, page.id, uid, page.tab)
        is Page.Expense -> ExpenseScreen(ui, page.tripId, page.expenseId, uid, page.category)
        is Page.People -> PeopleScreen(ui, page.tripId, uid)
        is Page.History -> HistoryScreen(ui, page.tripId)
        is Page.Join -> JoinScreen(ui, page.tripId, uid)
        Page.Settings -> SettingsScreen(ui, uid)
        Page.Profile -> ProfileScreen(ui, user)
        // openingTrip = null is the all-trips view; Summary below passes its tripId instead.
        Page.Insights -> InsightsScreen(ui, openingTrip = null, uid = uid)
        is Page.Summary -> InsightsScreen(ui, page.tripId, uid)
        Page.More -> MoreScreen(ui, user)
        Page.Search -> SearchScreen(ui, uid)
        is Page.Plan -> PlanScreen(ui, page.tripId, uid)
        is Page.Places -> PlacesScreen(ui, page.tripId, uid)
        is Page.Memories -> MemoriesScreen(ui, page.tripId)
        is Page.Fuel -> FuelScreen(ui, page.tripId, uid)
        is Page.Kitty -> KittyScreen(ui, page.tripId, uid)
        is Page.Settle -> SettleScreen(ui, page.tripId, uid)
        is Page.Replay -> ReplayScreen(ui, page.tripId, uid)
    }
}

/**
 * Five equal-weight slots: two tabs, the raised quick-add button in the middle, then two more
 * tabs.
 */
@Composable
private fun BottomBar(ui: Ui, uid: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(C.card)
            .navigationBarsPadding()
            .height(72.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TabItem(ui, Page.Home, Ic.home, "Home", Modifier.weight(1f))
        TabItem(ui, Page.Trips, Ic.trips, "Trips", Modifier.weight(1f))
        // Centre quick-add button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The quick-add button calls ui.quickAdd with the signed-in uid and is labelled "Add
            // expense" for accessibility.
            Box(
                Modifier
                    .size(58.dp)
                    .shadow(10.dp, RoundedCornerShape(20.dp), spotColor = Color(0x80EE6A3C))
                    .clip(RoundedCornerShape(20.dp))
                    .background(C.coral)
                    .press(
                        onClick = { ui.quickAdd(uid) },
                        label = "Add expense",
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.plus, "Add expense", tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
        TabItem(ui, Page.Insights, Ic.insights, "Insights", Modifier.weight(1f))
        TabItem(ui, Page.More, Ic.more, "More", Modifier.weight(1f))
    }
}

@Composable
private fun TabItem(
    ui: Ui,
    page: Page,
    icon: ImageVector,
    label: String,
    modifier: Modifier,
) {
    // A tab counts as active when it is the root of the navigation stack. Tapping it calls ui.tab
    // only when it is not active, or when pages sit above it, such as a trip opened from Trips.
    val active = ui.stack.firstOrNull() == page
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).press(
            onClick = { if (!active || ui.stack.size > 1) ui.tab(page) },
            role = Role.Tab,
            label = label,
        ).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (active) C.navySoft else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 4.dp),
        ) {
            // The icon has no content description of its own; the press label on the Column names
            // the tab.
            Icon(
                icon,
                null,
                tint = if (active) C.navy else C.muted,
                modifier = Modifier.size(22.dp),
            )
        }
        Text(
            label,
            color = if (active) C.navy else C.muted,
            fontSize = 11.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Centred full-screen text for a condition the user cannot fix from the app, such as missing
 * online settings.
 */
@Composable
private fun Problem(message: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Sub(message, size = 15f)
    }
}
