/*
 * Builds the "More" tab as one vertically scrolling column: a profile card, three theme pills,
 * menu rows that navigate through `ui`, and an app mark at the bottom. Navigation goes through
 * `ui.go` for pages and `ui.tab` for the trips tab. The theme pills write to both `Prefs` and
 * `C.mode`. Two local flags decide whether the About and Help `Sheet`s are composed. These sheets
 * are placed after the column rather than inside it.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.ixvonex.tripmate.Prefs

/**
 * Reads `ui` for the display name, navigation and context. It reads `user` only for the subtitle
 * under the name.
 */
@Composable
fun MoreScreen(ui: Ui, user: FirebaseUser) {
    // Both flags are plain `remember` state. They survive recomposition but start as false again
    // whenever the screen re-enters composition, so an open sheet is not restored.
    var showAbout by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
    ) {
        // who you are — tap to open your profile
        Text(
            "More", color = C.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            fontFamily = display, modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 10.dp)
        )
        // The whole row is one press target, so tapping the avatar, name or arrow all open
        // `Page.Profile`. Because `press` comes before `padding` in the chain, the pressable area
        // includes the 10dp inset.
        Card(padding = 6.dp) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .press({ ui.go(Page.Profile) }, label = "Your profile")
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(ui.name, size = 52.dp)
                HGap(14)
                // `weight(1f)` gives the text column all leftover width, which pushes the arrow
                // icon to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(ui.name, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                    // An anonymous user always gets the guest line, even if an email is present. A
                    // signed-in user with a null email sees "Signed in with Google" instead.
                    Text(
                        if (user.isAnonymous) "Guest on this phone · tap to sign in with Google" else (user.email ?: "Signed in with Google"),
                        color = C.muted, fontSize = 13.sp
                    )
                }
                // The icon gets no content description because the row's press label already
                // describes the action.
                Icon(Ic.next, contentDescription = null, tint = C.faint)
            }
        }

        // appearance
        SectionLabel("Appearance")
        Card(padding = 12.dp) {
            // Each pill has `weight(1f)`, so the three share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pill writes the choice to Prefs before setting C.mode, so the
                // mode shown now is also the one restored on the next launch; the key strings must
                // match what C.mode holds or no pill shows as selected.
                listOf("system" to "Auto", "light" to "Light", "dark" to "Dark").forEach { (key, label) ->
                    Pill(label, active = C.mode == key, onClick = {
                        Prefs.setTheme(ui.context, key)
                        C.mode = key
                    }, modifier = Modifier.weight(1f))
                }
            }
        }

        SectionLabel("Your data")
        Card(padding = 4.dp) {
            // Settings and Profile are opened with `ui.go`, while "Join a trip" calls
            // `ui.tab(Page.Trips)` instead.
            MenuRow("Settings", sub = "Reminders · how dates are written · what is kept where", icon = Ic.clock) { ui.go(Page.Settings) }
            Divider()
            // Profile is reachable both from this row and from the profile card above.
            MenuRow("Profile, UPI id and backups", sub = "Back up all trips · restore a trip · sign out", icon = Ic.person) { ui.go(Page.Profile) }
            Divider()
            MenuRow("Join a trip", sub = "Opened an invite link? Paste it here", icon = Ic.link) { ui.tab(Page.Trips) }
        }

        SectionLabel("TripMate")
        Card(padding = 4.dp) {
            MenuRow("Help", sub = "How splitting and settling work", icon = Ic.info) { showHelp = true }
            Divider()
            // The version text is a literal here and again in the About sheet, so both strings
            // must be edited together.
            MenuRow("About", sub = "Version 3.2.2", icon = Ic.heart) { showAbout = true }
        }

        Gap(18)
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            AppMark(size = 44.dp)
            Gap(8)
            Wordmark(size = 18)
            Sub("Plan. Travel. Remember.", align = TextAlign.Center)
        }
    }

    // The sheet sits outside the scrolling column, so it does not move with the scroll position.
    // Its dismiss lambda clears the flag, which drops the sheet on the next recomposition.
    if (showAbout) {
        Sheet("About TripMate", { showAbout = false }) {
            Sub("Version 3.2.2")
            Gap(14)
            Label("Built by folks who enjoy travel")
            Gap(16)
            Sub("Plan a trip, split costs, and settle up — same as it has always worked. Your trips live on this phone, and you can back them up from Profile.")
        }
    }
    // These lines describe splitting, settling and reminders in words only, so they must be kept
    // in step with how those features behave elsewhere.
    if (showHelp) {
        Sheet("How TripMate works", { showHelp = false }) {
            Label("Splitting costs")
            Sub("Add an expense, pick who shared it. Splitting as a group shares it equally; as couples or families splits between them equally.")
            Gap(12)
            Label("Settling up")
            Sub("Minimum transfers everyone needs to square up. Tap a chip to see who pays whom.")
            Gap(12)
            Label("Reminders")
            Sub("Settings lets you turn birthday and trip reminders on or off. All reminders stay on the phone.")
        }
    }
}
