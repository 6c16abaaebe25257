/*
 * Renders the home dashboard for one user from live state. Live.home(uid) supplies the trips, the
 * hidden ids and a loading flag, and featuredTrip picks one visible trip to feature. Live.trip(id)
 * then supplies that trip's plan and expense bundle, and stats(bundle) turns the bundle into the
 * totals that the stat row, budget card, phase card and recent list all read. Plan loading is
 * started by a LaunchedEffect keyed on the trip id, and the whole lower section waits until the
 * bundle is non-null. compact shortens large paise amounts into lakh or thousand rupee strings for
 * the stat row.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Phase
import com.ixvonex.tripmate.Prefs
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.featuredTrip
import com.ixvonex.tripmate.nextPlanItem
import com.ixvonex.tripmate.phaseLine
import com.ixvonex.tripmate.stats
import com.ixvonex.tripmate.tripTime
import com.ixvonex.tripmate.dateRange
import com.ixvonex.tripmate.autoCover
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the screen from top to bottom: header, pending-sync banner, then exactly one of loading,
 * an empty state, or the featured trip's sections. Every value here is read again on each
 * recomposition, including the clock.
 */
@Composable
fun HomeScreen(ui: Ui, uid: String) {
    val home = Live.home(uid)
    // Hidden trips are dropped before a trip is featured, so a hidden trip never becomes the
    // featured trip or appears under other trips.
    val trips = home.trips.filter { it.id !in home.hidden }
    val first = featuredTrip(trips)
    // Uses device local time. Hours 0 to 11 give morning, 12 to 16 give afternoon, and 17 to 23
    // give evening.
    val hour = LocalTime.now().hour
    val saluted = when {
        hour < 12 -> "Good morning"
        hour < 17 -> "Good afternoon"
        else -> "Good evening"
    }
    // Keeps only the first word of the trimmed name, so "  First Last " becomes "First". An empty
    // name gives an empty string, because split always returns at least one element.
    val name = ui.name.trim().split(" ").firstOrNull().orEmpty()
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {

        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // Shows the weekday, day number and month name in English whatever the device
                // locale is.
                Text(
                    LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)),
                    color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium
                )
                Text("$saluted, $name", color = C.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = display, letterSpacing = (-0.4).sp, maxLines = 2)
            }
            IconBtn(Ic.search, "Search", { ui.go(Page.Search) }, bg = C.card, size = 46.dp)
            HGap(8)
            // The icon and label show the mode a tap will switch to. The tap saves the choice
            // through Prefs first and then sets C.mode, so the choice is kept and the change also
            // takes effect on screen.
            IconBtn(
                if (C.dark) Ic.sun else Ic.moon,
                if (C.dark) "Switch to light mode" else "Switch to dark mode",
                { val m = if (C.dark) "light" else "dark"; Prefs.setTheme(ui.context, m); C.mode = m },
                bg = C.card,
                size = 46.dp
            )
        }

        if (Cloud.pending > 0) {
            // Uses the singular only for exactly one: 1 gives "1 change" and 3 gives "3 changes".
            Banner("${Cloud.pending} change${if (Cloud.pending == 1) "" else "s"} waiting to sync — saved on this phone")
        }

        when {
            home.loading -> Loading()
            // Reached only after loading has finished and featuredTrip has found no trip to
            // feature.
            first == null -> EmptyState(
                "", "Your next adventure starts here",
                "Create a trip, add the people going with you and track every rupee together.",
                Ic.trips, "Create a trip"
            ) { ui.go(Page.NewTrip) }
            else -> {
                val live = Live.trip(first.id)
                // Load the plan up front for the "next up" card.
                LaunchedEffect(first.id) { live.startPlan() }
                val bundle = live.bundle
                // tripTime supplies the phase, day count, current day number and days to go that
                // the sections below rely on.
                val t = tripTime(first)

                TripHero(
                    first, t,
                    Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(28.dp))
                        .press({ ui.go(Page.Trip(first.id)) }, label = "Open ${first.name}")
                )

                // The hero above stays visible while the bundle is still null. Only the stats and
                // the sections after them wait for it.
                if (bundle == null) {
                    Loading()
                } else {
                    val stats = stats(bundle)
                    // The user's member id in this trip, or null. Null hides the add-expense
                    // action and the no-expenses prompt, and is passed on to the subtitle and
                    // share helpers.
                    val meInTrip = first.meId(uid)
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Gap(18)
                        // A trip with zero days shows "–" over "Days". The singular labels are
                        // used only when the count is exactly 1.
                        StatRow(listOf(
                            compact(stats.total) to "Spent",
                            "${first.active.size}" to (if (first.active.size == 1) "Traveller" else "Travellers"),
                            "${stats.count}" to if (stats.count == 1) "Expense" else "Expenses",
                            (if (t.days > 0) "${t.days}" else "–") to (if (t.days == 1) "Day" else "Days"),
                        ))

                        Gap(16)
                        // The second argument tells the card whether this user created the trip.
                        // The callback opens the trip editor.
                        BudgetCard(stats, first.createdBy == uid) { ui.go(Page.EditTrip(first.id)) }

                        Gap(20)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Each action has weight 1, so when "Add expense" is left out, the
                            // other three share the full width equally.
                            if (meInTrip != null && !first.archived) {
                                QuickAction("Add expense", Ic.plus, primary = true, Modifier.weight(1f)) { ui.go(Page.Expense(first.id, null)) }
                            }
                            QuickAction("Settle up", Ic.settle, false, Modifier.weight(1f)) { ui.go(Page.Settle(first.id)) }
                            QuickAction("Insights", Ic.insights, false, Modifier.weight(1f)) { ui.go(Page.Summary(first.id)) }
                            QuickAction("Invite", Ic.people, false, Modifier.weight(1f)) { invite(ui, first) }
                        }

                        when (t.phase) {
                            Phase.ACTIVE -> {
                                // "Full plan" appears only when the plan has items. The header tap
                                // opens the plan page either way.
                                SectionHead("Today · ${phaseLine(t)}", if (live.plan.isNotEmpty()) "Full plan" else null) { ui.go(Page.Plan(first.id)) }
                                val next = nextPlanItem(live.plan)
                                if (next != null) {
                                    val today = LocalDate.now().toString()
                                    Row(
                                        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(20.dp)).background(C.coralSoft)
                                            .press({ ui.go(Page.Plan(first.id)) }, label = "Open the plan").padding(14.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        IconTile(planIcon(next.kind), C.coral.copy(alpha = .18f), C.coralInk, 44.dp)
                                        HGap(12)
                                        Column(Modifier.weight(1f)) {
                                            // Builds a lead such as "NEXT · <time> · tomorrow".
                                            // listOfNotNull drops a null time. "tomorrow" is added
                                            // whenever the item's ISO date differs from today's
                                            // date as an ISO string from LocalDate.toString.
                                            val lead = listOfNotNull(
                                                "NEXT",
                                                prettyTime(next.time),
                                                if (next.dateISO != today) "tomorrow" else null
                                            ).joinToString(" · ")
                                            Text(lead, color = C.coralInk, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                                            Text(next.title, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display, maxLines = 1)
                                            // Both counts scan the whole plan and keep only
                                            // today's items. The progress line is hidden when
                                            // nothing is planned for today.
                                            val doneToday = live.plan.count { it.dateISO == today && it.done }
                                            val totalToday = live.plan.count { it.dateISO == today }
                                            if (totalToday > 0) Sub("$doneToday of $totalToday done today", size = 12.5f)
                                        }
                                    }
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Column(Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(C.navyFill).padding(16.dp)) {
                                        Text("SPENT TODAY", color = Color.White.copy(alpha = .8f), fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = .6.sp)
                                        Text(Fmt.money(stats.today), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
                                        Text("${Fmt.money(stats.dailyAverage)} a day on average", color = Color.White.copy(alpha = .85f), fontSize = 12.5.sp)
                                    }
                                    // Remaining budget per day, rounded down to whole rupees and never below zero.
                                    val left = stats.budget?.minus(stats.total)
                                    // Days left including today. For a 10-day trip on day 4 this
                                    // gives 10 - 4 + 1 = 7. On or after the last day it is clamped
                                    // to at least 1, so the division below never divides by zero.
                                    val remaining = (t.days - t.dayNo + 1).coerceAtLeast(1)
                                    Column(Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(C.card).padding(16.dp)) {
                                        Text("PER DAY LEFT", color = C.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                                        // Worked example in paise: a left amount of 1,000,050 over
                                        // 3 days gives 333,350, then 3,333 after dividing by 100,
                                        // then 333,300 after multiplying by 100. An overspent
                                        // budget gives a negative left amount, which shows as
                                        // zero.
                                        Text(
                                            if (left != null) Fmt.money((left / remaining / 100 * 100).coerceAtLeast(0L)) else "–",
                                            color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display
                                        )
                                        // Without a budget the value is "–" and the line asks the
                                        // user to set one.
                                        Text(
                                            if (left != null) "for the last $remaining day${if (remaining == 1) "" else "s"}" else "set a budget to see",
                                            color = C.muted, fontSize = 12.5.sp
                                        )
                                    }
                                }
                            }
                            Phase.UPCOMING -> {
                                SectionHead("Countdown")
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(C.navyFill).padding(18.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("${t.daysToGo}", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
                                    HGap(14)
                                    Column {
                                        Text(if (t.daysToGo == 1) "day to go" else "days to go", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                        // The budget hint is the whole budget split evenly over
                                        // every trip day by integer division. For example,
                                        // 3,000,000 paise over 5 days gives 600,000 paise a day.
                                        Text(
                                            "${t.days}-day trip" + (stats.budget?.let { " · about ${Fmt.money(it / t.days)} a day" } ?: ""),
                                            color = Color.White.copy(alpha = .85f), fontSize = 13.sp
                                        )
                                    }
                                }
                            }
                            Phase.DONE -> {
                                SectionHead("Trip finished")
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(C.card).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // The total is paired with the day count, which
                                        // Texts.count formats with "day" as its word.
                                        Text("${Fmt.money(stats.total)} over ${Texts.count(t.days, "day")}", color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                                        Sub("${Fmt.money(stats.perTraveller)} per person")
                                    }
                                    // Sharing passes the loaded bundle and the user's member id,
                                    // which may be null.
                                    Btn("Share", { shareSummary(ui, bundle, meInTrip) }, kind = BtnKind.SOFT, small = true, icon = Ic.share)
                                }
                            }
                            // An undated trip gets no phase card, and the recent expenses come
                            // straight after the quick actions.
                            Phase.UNDATED -> {}
                        }

                        // The three newest entries of bundle.live, ordered by createdAt from
                        // newest to oldest.
                        val recent = bundle.live.sortedByDescending { it.createdAt }.take(3)
                        if (recent.isNotEmpty()) {
                            SectionHead("Recent", "All expenses") { ui.go(Page.Trip(first.id, "expenses")) }
                            // A divider goes only between rows, never above the first one.
                            recent.forEachIndexed { i, e ->
                                if (i > 0) Divider()
                                val sub = expenseSubtitle(e, meInTrip) { first.nameOf(it) }
                                ExpenseLine(e, sub, first.id) { ui.go(Page.Expense(first.id, e.id)) }
                            }
                        } else if (meInTrip != null && !first.archived) {
                            Gap(18)
                            Card(color = C.coralSoft) {
                                Text("No expenses yet", color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                                Sub("Add what you've paid for — dinner, fuel, tickets — and Trip Mate splits it fairly between everyone.")
                            }
                        }

                        // Keeps the order of the visible trips, leaves out the featured and
                        // archived trips, and shows at most three.
                        val others = trips.filter { it.id != first.id && !it.archived }.take(3)
                        if (others.isNotEmpty()) {
                            // "All trips" uses ui.tab rather than ui.go to reach the trips page.
                            SectionHead("Your other trips", "All trips") { ui.tab(Page.Trips) }
                            others.forEach { trip ->
                                val ot = tripTime(trip)
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                                        .press({ ui.go(Page.Trip(trip.id)) }).padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))) {
                                        // A trip without its own cover gets one from autoCover,
                                        // built from its destination and name.
                                        Cover(trip.cover ?: autoCover(trip.destination, trip.name), Modifier.fillMaxSize())
                                    }
                                    HGap(12)
                                    Column(Modifier.weight(1f)) {
                                        Text(trip.name, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                        // Any null part is dropped, so a trip with no date range
                                        // shows only its phase line.
                                        Text(listOfNotNull(dateRange(trip), phaseLine(ot)).joinToString(" · "), color = C.muted, fontSize = 12.5.sp)
                                    }
                                    Icon(Ic.next, null, tint = C.faint)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Short rupee form for large amounts: lakhs as "L", thousands as "k". */
fun compact(paise: Long): String {
    // Works in whole rupees by truncating paise, and uses Indian grouping: 10_00_000 is ten lakh
    // and 1_00_000 is one lakh. For example, 2,500,000 rupees gives "₹25.0L", 150,000 gives
    // "₹1.50L", and 45,000 gives "₹45.0k". Amounts under 10,000 rupees fall through to Fmt.money
    // with the original paise. Locale.ENGLISH keeps the decimal point a dot on every device.
    val r = paise / 100
    return when {
        r >= 10_00_000 -> "₹%.1fL".format(Locale.ENGLISH, r / 1_00_000.0)
        r >= 1_00_000  -> "₹%.2fL".format(Locale.ENGLISH, r / 1_00_000.0)
        r >= 10_000    -> "₹%.1fk".format(Locale.ENGLISH, r / 1_000.0)
        else           -> Fmt.money(paise)
    }
}
