package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.ixvonex.tripmate.Backup
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Expense
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Prefs
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle
import com.ixvonex.tripmate.Upi
import com.ixvonex.tripmate.category
import kotlinx.coroutines.launch

/**
 * The user's name and UPI id, the account they are signed in with, backups of their trips and
 * signing out.
 */
@Composable
fun ProfileScreen(ui: Ui, user: FirebaseUser) {
    val uid = user.uid
    val home = Live.home(uid)

    var name by remember { mutableStateOf(ui.name) }
    // Keyed on the stored id, so the box fills in once users/{uid} has been read.
    var upi by remember(home.upiId) { mutableStateOf(home.upiId ?: "") }
    var badUpi by remember { mutableStateOf(false) }

    // Linking a guest to Google changes the same user object, so what is shown is kept here and
    // read again once sign-in finishes.
    var guest by remember(user) { mutableStateOf(user.isAnonymous) }
    var email by remember(user) { mutableStateOf(user.email) }
    val problem = remember { mutableStateOf("") }
    val signingIn = remember { mutableStateOf(false) }

    var restoring by remember { mutableStateOf<List<TripBundle>?>(null) }
    val me = remember { mutableStateMapOf<String, String>() }
    var confirmOut by remember { mutableStateOf(false) }

    fun save() {
        val u = upi.trim()
        if (u.isNotEmpty() && !Upi.valid(u)) {
            badUpi = true
            return
        }
        val n = name.trim()
        if (n.isNotEmpty() && n != ui.name) {
            Prefs.setName(ui.context, n)
            ui.name = n
        }
        if (u != (home.upiId ?: "")) Cloud.saveUpi(uid, u.ifEmpty { null })
        ui.say("Saved")
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(title = "Profile", onBack = { ui.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Card(padding = 16.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(ui.name, size = 52.dp)
                    HGap(14)
                    Column(Modifier.weight(1f)) {
                        Text(ui.name, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                        Text(
                            if (guest) "Guest on this phone" else (email ?: "Signed in with Google"),
                            color = C.muted, fontSize = 13.sp,
                        )
                    }
                }
            }

            SectionLabel("You")
            Card(padding = 12.dp) {
                Labeled("Your name") {
                    Field(name, { name = it }, "Your name", Modifier.fillMaxWidth())
                }
                Labeled(
                    "UPI id",
                    hint = when {
                        badUpi -> "That does not look like a UPI id. It is like name@okhdfcbank."
                        home.upiId != null -> "Friends pay you back at ${home.upiId}"
                        else -> "Friends use it to pay you back over UPI"
                    },
                    hintBad = badUpi,
                ) {
                    Field(
                        upi, { upi = it; badUpi = false }, "name@okhdfcbank", Modifier.fillMaxWidth(),
                        keyboard = "email", invalid = badUpi, onDone = ::save,
                    )
                }
                Gap(6)
                Btn("Save", ::save, Modifier.fillMaxWidth(), enabled = name.isNotBlank())
            }

            SectionLabel("Account")
            Card(padding = 4.dp) {
                MenuRow(
                    if (guest) "Guest on this phone" else (email ?: "Signed in with Google"),
                    sub = if (guest) "Your trips are kept with this phone only" else "Your trips are kept with your Google account",
                    icon = Ic.person,
                )
                if (guest) {
                    Divider()
                    MenuRow(
                        "Sign in with Google",
                        sub = if (signingIn.value) "Signing in…" else "Keeps the trips you have now",
                        trailing = { GoogleG(22.dp) },
                    ) {
                        if (!signingIn.value) {
                            signingIn.value = true
                            problem.value = ""
                            ui.scope.launch {
                                signInWithGoogle(ui, problem, signingIn)
                                Cloud.user?.let { guest = it.isAnonymous; email = it.email }
                                if (problem.value.isEmpty()) ui.say("Signed in with Google")
                            }
                        }
                    }
                }
            }
            if (problem.value.isNotEmpty()) {
                Text(problem.value, Modifier.padding(horizontal = 4.dp), color = C.red, fontSize = 13.5.sp)
            }

            SectionLabel("Backups")
            Card(padding = 4.dp) {
                MenuRow("Back up all trips", sub = "One file holding every trip, to keep somewhere safe", icon = Ic.download) {
                    val ids = home.trips.map { it.id }
                    if (ids.isEmpty()) ui.say("There are no trips to back up yet")
                    else ui.work("Backing up your trips…") { backupAllTrips(ids, ui) }
                }
                Divider()
                MenuRow("Restore a trip", sub = "From a TripMate backup file", icon = Ic.upload) {
                    ui.pickBackupFile { text ->
                        // A cancelled pick comes back as null.
                        if (text == null) return@pickBackupFile
                        try {
                            val found = Backup.fromJson(text)
                            if (found.isEmpty()) ui.say("There are no trips in this backup", bad = true)
                            else restoring = found
                        } catch (e: Exception) {
                            ui.say(friendly(e), bad = true)
                        }
                    }
                }
            }

            Gap(10)
            Card(padding = 4.dp) {
                MenuRow("Sign out", icon = Ic.logout, color = C.red) { confirmOut = true }
            }
        }
    }

    restoring?.let { found ->
        Sheet("Restore from backup", { restoring = null }) {
            if (found.size > 1) Sub("This backup holds ${Texts.count(found.size, "trip")}. Pick the one to restore.")
            found.forEachIndexed { i, b ->
                key(b.trip.id) {
                    if (i > 0) { Gap(16); Divider(); Gap(16) }
                    val chosen = me[b.trip.id] ?: b.trip.meId(uid) ?: ""
                    with(RestoreSheetContent(b.trip, b, { restoring = null }, uid, ui, chosen, me)) { Content() }
                }
            }
        }
    }

    if (confirmOut) Confirm(
        if (guest) "You are a guest on this phone. Once signed out, these trips cannot be opened again here unless you have a backup."
        else "You can sign in again with the same Google account to get your trips back.",
        "Sign out",
        {
            confirmOut = false
            ui.work("Signing out…") { signOutAndHome(ui) }
        },
        { confirmOut = false },
        danger = true, title = "Sign out?",
    )
}

/** Finds expenses across the user's visible trips by description, category or who paid. */
@Composable
fun SearchScreen(ui: Ui, uid: String) {
    var query by remember { mutableStateOf("") }
    val home = Live.home(uid)
    val q = query.trim()

    val hits: List<Pair<Trip, Expense>> = if (q.isEmpty()) emptyList() else
        home.trips.filter { it.id !in home.hidden }.flatMap { t ->
            Live.trip(t.id).expenses.filter { e ->
                !e.deleted && (
                    e.description.contains(q, ignoreCase = true) ||
                        category(e.category).label.contains(q, ignoreCase = true) ||
                        e.paidBy.any { t.nameOf(it.participantId).contains(q, ignoreCase = true) }
                    )
            }.map { t to it }
        }.sortedWith(compareByDescending<Pair<Trip, Expense>> { it.second.dateISO }.thenByDescending { it.second.createdAt })

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(title = "Search", onBack = { ui.back() })
        Field(
            query, { query = it }, "Taxi, food, a name…",
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
            contentDescription = "Search expenses",
        )
        when {
            q.isEmpty() -> EmptyState("", "Search your expenses", "Type a word from a description, a category or who paid.", Ic.search)
            hits.isEmpty() -> EmptyState("", "Nothing found", "No expense in your trips matches “$q”.", Ic.search)
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 28.dp),
            ) {
                item { Sub(Texts.count(hits.size, "expense") + " found", size = 12.5f, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)) }
                itemsIndexed(hits, key = { _, (t, e) -> t.id + "/" + e.id }) { i, (t, e) ->
                    if (i > 0) Divider()
                    ExpenseLine(e, "${t.name} · ${Texts.date(e.dateISO)}", t.id) { ui.go(Page.Expense(t.id, e.id)) }
                }
            }
        }
    }
}
