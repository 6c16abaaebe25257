/*
 * Shows the settings screen for reminders, date style, money and this phone's data, and saves each
 * change to Prefs as soon as it is made. Reminder changes also call Nudges.schedule, and switching
 * reminders on may trigger a notification permission request. Date rows preview their style by
 * briefly swapping the shared Texts.style. AskToNotify runs separately and asks for the
 * notification permission at most once, after the first trip appears.
 */
package com.ixvonex.tripmate.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Nudges
import com.ixvonex.tripmate.Prefs
import com.ixvonex.tripmate.Texts
import java.time.LocalDate

/** The hours a reminder can be set to arrive at. */
private val HOURS = listOf(6, 7, 8, 9, 10, 18, 20)

/**
 * Turns a 24-hour value into a spoken clock label: 7 gives "7 am", 18 gives "6 pm" (18 − 12), 20
 * gives "8 pm".
 */
private fun clockLabel(h: Int): String = when {
    h == 0 -> "12 midnight"
    h == 12 -> "12 noon"
    h < 12 -> "$h am"
    else -> "${h - 12} pm"
}

/**
 * Holds the screen state locally and keeps it in step with Prefs. Every edit writes Prefs first
 * and then updates the matching state variable, which redraws the screen.
 */
@Composable
fun SettingsScreen(ui: Ui, uid: String) {
    val ctx = ui.context

    // Read once on entry and kept in state while the screen is shown.
    var nudges by remember { mutableStateOf(Prefs.nudges(ctx)) }
    // The set of reminder ids currently switched on, in the form Prefs.nudgeKinds returns it.
    var kinds by remember { mutableStateOf(Prefs.nudgeKinds(ctx)) }
    var hour by remember { mutableStateOf(Prefs.nudgeHour(ctx)) }
    var dateStyle by remember { mutableStateOf(Prefs.dateStyle(ctx)) }
    // True while the hour-picker sheet at the bottom of this function is open.
    var pickHour by remember { mutableStateOf(false) }

    // Whether the phone lets the app show notifications at all.
    var allowed by remember {
        // Taken once, when the screen is first composed; after that only the permission result
        // callback below changes it.
        mutableStateOf(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
    }
    // Receives the answer to the runtime permission request: the granted flag replaces allowed,
    // and a refusal shows a message.
    val grant = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed = it
        if (!it) ui.say("Reminders are switched off in the phone's settings", true)
    }

    // Used by both the toggle and a tap on the row, so both paths save and reschedule in the same
    // way. The preference is stored before Nudges.schedule runs.
    fun setOn(v: Boolean) {
        nudges = v
        Prefs.setNudges(ctx, v)
        Nudges.schedule(ctx)
        // Ask for the permission only when reminders are switched on and the phone blocks them.
        if (v && !allowed) askNotifyPermission(ui, grant::launch)
    }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(title = "Settings", onBack = { ui.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SectionLabel("Reminders")
            Card(padding = 4.dp) {
                // The trailing toggle and the row's tap both route through setOn; the tap flips
                // the current value.
                MenuRow(
                    "Gentle reminders",
                    sub = "A quiet word in the morning — nothing more",
                    trailing = { Toggle(nudges, "Gentle reminders", ::setOn) },
                    icon = Ic.clock,
                ) { setOn(!nudges) }
                // The hour row is shown only while reminders are on, so the hour cannot be picked
                // while they are off.
                if (nudges) {
                    Divider()
                    MenuRow(
                        "They arrive at",
                        sub = clockLabel(hour),
                        icon = Ic.calendar,
                    ) { pickHour = true }
                }
            }
            // Shown only when reminders are wanted but the phone blocks notifications, offering a
            // way into the system settings.
            if (nudges && !allowed) {
                Card(color = C.amberSoft, padding = 12.dp) {
                    Sub(
                        "This phone is not letting TripMate show notifications, so the reminders will stay quiet.",
                        color = C.ink2, size = 13.5f,
                    )
                    Gap(8)
                    Btn(
                        "Open phone settings",
                        {
                            // Any failure to open the system screen is caught and dropped, so the
                            // button then does nothing.
                            try {
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the settings
                                // screen even when ctx is not an Activity.
                                ctx.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (e: Throwable) { }
                        },
                        Modifier.fillMaxWidth(), kind = BtnKind.SOFT, small = true,
                    )
                }
            }
            if (nudges) {
                Card(padding = 4.dp) {
                    // Each entry is an (id, label) pair; a Divider separates rows but is not drawn
                    // before the first.
                    Prefs.NUDGE_KINDS.forEachIndexed { i, (id, label) ->
                        if (i > 0) Divider()
                        // A snapshot for this composition; a tap writes the opposite value and the
                        // next composition reads it again.
                        val kOn = id in kinds
                        MenuRow(
                            label,
                            sub = nudgeHint(id),
                            trailing = {
                                Toggle(kOn, label, {
                                    Prefs.setNudgeKind(ctx, id, it)
                                    // Reads the whole set back from Prefs instead of editing kinds
                                    // in place, so the state always matches what was stored.
                                    kinds = Prefs.nudgeKinds(ctx)
                                })
                            },
                        ) {
                            Prefs.setNudgeKind(ctx, id, !kOn)
                            kinds = Prefs.nudgeKinds(ctx)
                        }
                    }
                }
                Sub(
                    "Reminders are worked out on this phone from the copy of your trips it already holds. Nothing is sent to a server, and they cost nothing.",
                    size = 12.5f,
                )
                Gap(6)
                Btn(
                    "Show me one now",
                    {
                        ui.work("Looking at your trips…") {
                            // Nudges.gather returns a list of reminders for this user; an empty
                            // list means there is nothing to say today.
                            val v = Nudges.gather(ctx, uid)
                            // Only the first reminder is shown, even when gather returns several.
                            if (v.isEmpty()) ui.say("Nothing to say today — that is a good sign")
                            else { Nudges.show(ctx, v.first()); ui.say("Shown at the top of your phone") }
                        }
                    },
                    Modifier.fillMaxWidth(), kind = BtnKind.SOFT, small = true, icon = Ic.info,
                )
            }

            SectionLabel("Dates")
            Card(padding = 4.dp) {
                // The stored codes are the first item of each pair; the titles are only what the
                // user sees.
                listOf("dmy" to "Day first", "mdy" to "Month first", "num" to "Numbers only")
                    .forEachIndexed { i, (v, title) ->
                        if (i > 0) Divider()
                        // Render today's date in this style as the example, then restore the current style.
                        val savedStyle = Texts.style
                        // Texts.style is shared by every caller of Texts.date, so it must be set
                        // back on the next line after the example is built.
                        Texts.style = v
                        // The example date is today's ISO string, so each row previews the style on
                        // a real date; Texts.style is swapped only for this call and put back
                        // before anything else reads it.
                        val example = Texts.date(LocalDate.now().toString())
                        Texts.style = savedStyle
                        // A tap saves the choice, sets Texts.style for the whole app and updates
                        // dateStyle so the tick moves.
                        MenuRow(title, sub = example, trailing = { Tick(dateStyle == v) }) {
                            Prefs.setDateStyle(ctx, v)
                            Texts.style = v
                            dateStyle = v
                        }
                    }
            }
            Sub(
                "This changes only how dates are written on screen. What is saved, exported and shared never changes, so the app and the website always agree.",
                size = 12.5f,
            )

            SectionLabel("Money")
            // The money and phone-data cards take their content from lambdas in
            // SettingsScreenLambdas, not from state in this function.
            Card(padding = 12.dp, content = SettingsScreenLambdas.currencyCard)

            SectionLabel("This phone")
            Card(padding = 4.dp, content = SettingsScreenLambdas.dataPlacesCard)
            Gap(10)
        }
    }

    // Drawn after the main Column, so the sheet sits over the settings list while pickHour is
    // true.
    if (pickHour) {
        Sheet("Reminders arrive at", { pickHour = false }) {
            Card(padding = 4.dp) {
                HOURS.forEachIndexed { i, h ->
                    if (i > 0) Divider()
                    MenuRow(clockLabel(h), trailing = { Tick(h == hour) }) {
                        // Saves the hour and then reschedules, so scheduling runs after the new
                        // hour is stored; the sheet closes at the end.
                        Prefs.setNudgeHour(ctx, h); hour = h; Nudges.schedule(ctx); pickHour = false
                    }
                }
            }
            Sub("Android may hold a reminder back a little while the phone is asleep.", size = 12.5f)
        }
    }
}

/**
 * Maps a reminder id to its hint line; any id not listed, including a new one, gets the
 * earlier-year memory hint.
 */
private fun nudgeHint(id: String): String = when (id) {
    "budget" -> "At 80% of the budget, and again if it goes over"
    "settle" -> "Once a week after a trip, while money is owed"
    "brief" -> "Yesterday's spending and what is next on the plan"
    "countdown" -> "A week, three days and the night before"
    else -> "A photo or diary note from this date in an earlier year"
}

/**
 * Asks for the notification permission once, only when there is a saved trip
 * and reminders are switched on.
 */
@Composable
fun AskToNotify(ui: Ui, uid: String) {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on; older phones
    // skip the whole check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val ctx = ui.context
    // Whether the permission is granted or refused, the callback calls Nudges.schedule again.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Schedule the reminders again whatever the answer.
        Nudges.schedule(ctx)
    }
    val hasTrips = Live.home(uid).trips.isNotEmpty()
    // Keyed on hasTrips, so the check runs again when the trip list goes from empty to non-empty.
    LaunchedEffect(hasTrips) {
        if (!hasTrips) return@LaunchedEffect
        // Stops if reminders are off or the question has already been asked once.
        if (!Prefs.nudges(ctx) || Prefs.askedNotify(ctx)) return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return@LaunchedEffect
        // The asked flag is stored before the request launches, so a dismissed or refused prompt
        // is not shown again.
        Prefs.setAskedNotify(ctx)
        ask.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

private fun askNotifyPermission(ui: Ui, launch: (String) -> Unit) {
    // Below Android 13 nothing is launched, and the ui argument is not read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launch(Manifest.permission.POST_NOTIFICATIONS)
}
