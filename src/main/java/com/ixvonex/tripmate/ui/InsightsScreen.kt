/*
 * Shows spending insights for a single trip. The trip comes from the live home data, or from the
 * user's pick, which is saved across recreation. Once that trip's bundle has loaded, the code
 * computes stats from it and hands the same stats to the private composables below, which draw the
 * KPI cards, the forecast banner, the category ring, the daily bars and the category budget rows.
 * The ring and the bars each animate from zero to full size once, just after they first appear.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Phase
import com.ixvonex.tripmate.Stats
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.TripTime
import com.ixvonex.tripmate.category
import com.ixvonex.tripmate.featuredTrip
import com.ixvonex.tripmate.phaseLine
import com.ixvonex.tripmate.pct
import com.ixvonex.tripmate.stats
import com.ixvonex.tripmate.tripTime
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Charts and category budgets for one trip. Without an opening trip (reached
 * from the bottom bar) it shows the picked or featured trip under a headline,
 * with a picker for the other trips; opened for a trip it gets a top bar with
 * Back.
 */
@Composable
fun InsightsScreen(ui: Ui, openingTrip: String?, uid: String) {
    // Hidden trips are dropped here, so neither the picker nor the featured-trip fallback ever
    // offers them.
    val home = Live.home(uid)
    val trips = home.trips.filter { it.id !in home.hidden }

    // This starts as the trip the screen was opened for. A tap on a pill replaces it, and
    // rememberSaveable keeps the choice through recreation.
    var picked by rememberSaveable { mutableStateOf(openingTrip) }
    // A trip is resolved in this order: from the visible trips, then through Live.trip for an id
    // not among them, then the featured trip. If no trip was picked, the featured trip is used
    // directly.
    val trip = picked?.let { id ->
        trips.find { it.id == id } ?: Live.trip(id).trip ?: featuredTrip(trips)
    } ?: featuredTrip(trips)

    Column(Modifier.fillMaxSize().background(C.bg)) {
        // From the bar there is nothing to go back to, so a headline names the
        // trip and its phase; opened for a trip, a top bar with Back.
        if (openingTrip == null) {
            // The line joins the trip name and its phase with a dot. Undated trips show only the
            // name, and the line is empty when no trip resolved.
            val sub = trip?.let {
                listOfNotNull(
                    it.name,
                    if (tripTime(it).phase == Phase.UNDATED) null else phaseLine(tripTime(it)),
                ).joinToString(" · ")
            }.orEmpty()

            Column(Modifier.statusBarsPadding().padding(start = 20.dp, top = 14.dp, end = 20.dp)) {
                Text(sub, color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Insights", color = C.ink, fontSize = 28.sp,
                    fontWeight = FontWeight.Bold, fontFamily = display,
                    letterSpacing = (-0.5).sp,
                )
            }
        } else {
            TopBar("Insights", ui::back, trip?.name)
        }

        when {
            // The spinner shows only while home data is still loading and no trip could be
            // resolved. After loading, a null trip falls through to the empty state.
            home.loading && trip == null -> Loading()

            trip == null -> EmptyState(
                "", "No trips yet", "Insights appear once a trip has expenses.",
                Ic.insights, "Create a trip", { ui.go(Page.NewTrip) },
            )

            else -> {
                // The picker shows only when reached from the bar and there is
                // more than one trip to choose from.
                if (openingTrip == null && trips.size > 1) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A tap stores the trip id in picked, which recomposes the whole screen
                        // for that trip.
                        trips.forEach { t ->
                            Pill(t.name, active = t.id == trip.id, onClick = { picked = t.id })
                        }
                    }
                }

                // A null bundle means this trip's data has not arrived yet. return@Column ends the
                // outer Column's content, so no charts are drawn half-ready.
                val bundle = Live.trip(trip.id).bundle
                if (bundle == null) {
                    Loading()
                    return@Column
                }
                val s = stats(bundle)

                // With zero expenses, every share and average below would be meaningless, so only
                // a message is shown, with no action button.
                if (s.count == 0) {
                    EmptyState(
                        "", "No expenses yet",
                        "Add a few expenses and the charts appear here.",
                        Ic.insights,
                    )
                    return@Column
                }

                Column(
                    Modifier.verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 30.dp),
                ) {
                    Gap(8)
                    Kpis(s, travellers = trip.active.size)
                    Forecast(s, tripTime(trip))

                    SectionHead("Where did my money go?")
                    Donut(s)
                    // The sentence names the first category in s.cats that has spending above
                    // zero. It adds the largest expense only when one exists.
                    s.cats.firstOrNull { it.paise > 0 }?.let {
                        Gap(10)
                        Sub(
                            "${category(it.id).label} is ${pct(it.paise, s.total)}% of the spending." +
                                (s.largest?.let { e ->
                                    " The biggest single cost was ${e.description.ifEmpty { "an expense" }} " +
                                        "(${Fmt.money(e.amountPaise)})."
                                } ?: ""),
                            color = C.ink2,
                            size = 14.5f,
                        )
                    }

                    // Bars need at least two days with spending to compare, so a single day hides
                    // the section.
                    if (s.byDay.size > 1) {
                        SectionHead("Spending per day")
                        DayBars(s)
                    }

                    // Shown when any category has a budget, or to the owner,
                    // who can set them.
                    if (s.cats.any { it.budget != null } || trip.createdBy == uid) {
                        // Only the trip creator gets the Edit action. Other viewers see the
                        // heading with no action.
                        SectionHead(
                            "Category budgets",
                            action = if (trip.createdBy == uid) "Edit" else null,
                            onAction = { ui.go(Page.EditTrip(trip.id)) },
                        )
                        CategoryBudgets(s)
                    }
                }
            }
        }
    }
}

@Composable
private fun Kpis(s: Stats, travellers: Int) {
    // Each triple is a label, a value and a hint. The first hint shows the percentage of the
    // budget when the trip has a budget, and otherwise shows the expense count.
    val items = listOf(
        Triple("Total spent", Fmt.money(s.total), s.budget?.let { "${pct(s.total, it)}% of ${Fmt.money(it)}" } ?: Texts.count(s.count, "expense")),
        Triple("Daily average", Fmt.money(s.dailyAverage), "${s.byDay.size} day${if (s.byDay.size == 1) "" else "s"} with spending"),
        Triple("Per traveller", Fmt.money(s.perTraveller), "$travellers traveller${if (travellers == 1) "" else "s"}"),
        Triple("Biggest cost", s.largest?.let { Fmt.money(it.amountPaise) } ?: "–", s.largest?.description?.ifEmpty { "Untitled" } ?: ""),
    )

    // Four items become two rows of two. Each card has weight 1f, so both cards in a row share its
    // width equally.
    items.chunked(2).forEach { row ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            row.forEach { (label, value, hint) ->
                Card(Modifier.weight(1f), padding = 14.dp) {
                    Text(label, color = C.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        value, color = C.ink, fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = display,
                        maxLines = 1,
                    )
                    Text(hint, color = C.muted, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun Forecast(s: Stats, time: TripTime) {
    // Copying the value to a local val lets the null checks below smart-cast it.
    val projected = s.projected
    // The cases are checked in order: a projection against a budget, then a projection alone, then
    // a finished trip's total, and finally the running daily average.
    val text = when {
        projected != null && s.budget != null -> {
            val over = projected - s.budget
            // A negative over means under budget, so it is negated for display. For example, a
            // projection of 45,000 against a budget of 50,000 gives over = -5,000, shown as 5,000
            // under. Exactly on budget gives over = 0, which also counts as under.
            val verdict = if (over <= 0) "${Fmt.money(-over)} under budget." else "${Fmt.money(over)} over budget."
            "At this pace the trip will cost about ${Fmt.money(projected)} — $verdict"
        }
        projected != null -> "At this pace the trip will cost about ${Fmt.money(projected)}."
        time.phase == Phase.DONE -> "The trip cost ${Fmt.money(s.total)} — ${Fmt.money(s.dailyAverage)} a day."
        else -> "You have spent ${Fmt.money(s.dailyAverage)} a day on average."
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp)
            .clip(RoundedCornerShape(22.dp)).background(C.navyFill).padding(18.dp, 16.dp),
    ) {
        // The label depends only on whether a projection exists, not on the phase.
        Text(
            if (projected != null) "FORECAST" else "SO FAR",
            color = Color.White.copy(alpha = 0.8f), fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
        )
        Text(text, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = display, lineHeight = 25.sp)
    }
}

/** Each category's share as a ring, with the total in the middle and a
 *  legend of up to seven categories beside it. */
@Composable
private fun Donut(s: Stats) {
    // Categories with no spending are removed, so they get neither an arc nor a legend row.
    val cats = s.cats.filter { it.paise > 0 }
    // drawn flips to true after the first composition, which animates grow from 0 to 1 over 800
    // ms. Plain remember means the animation replays whenever the ring re-enters composition.
    var drawn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { drawn = true }
    val grow by animateFloatAsState(if (drawn) 1f else 0f, tween(800), label = "donut")

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(150.dp).semantics {
                // Screen readers hear every category with spending and its percentage, even those
                // beyond the seven legend rows.
                contentDescription = cats.joinToString {
                    "${category(it.id).label} ${pct(it.paise, s.total)} percent"
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The arc box is shrunk by the stroke width and offset by half of it, so the thick
                // stroke stays inside the 150 dp box.
                val stroke = 22.dp.toPx()
                val inset = stroke / 2
                val arc = Size(size.width - stroke, size.height - stroke)
                val topLeft = Offset(inset, inset)
                // The full grey track is drawn first, so the part of the ring the coloured arcs
                // have not yet covered still shows.
                drawArc(C.track, 0f, 360f, false, topLeft, arc, style = Stroke(stroke))
                // -90 degrees is the 12 o'clock position, and Canvas arcs then sweep clockwise.
                var angle = -90f
                cats.forEach { c ->
                    val sweep = 360f * c.paise / s.total * grow
                    // Each arc is drawn 1.5 degrees short to leave a gap, with at least 0.5
                    // degrees so tiny shares stay visible. The angle still advances by the full
                    // sweep, so the segments stay aligned.
                    drawArc(catColor(c.id), angle, (sweep - 1.5f).coerceAtLeast(0.5f), false, topLeft, arc, style = Stroke(stroke))
                    angle += sweep
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("spent", color = C.muted, fontSize = 11.5.sp)
                Text(compact(s.total), color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
            }
        }
        HGap(16)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The legend stops at seven rows, but the ring still draws every category.
            cats.take(7).forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(catColor(c.id)))
                    HGap(8)
                    Text(category(c.id).label, color = C.ink, fontSize = 13.5.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("${pct(c.paise, s.total)}%", color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun DayBars(s: Stats) {
    // Only the last ten entries of byDay are charted, each a date string and its paise.
    val days = s.byDay.takeLast(10)
    // The floor of 1 avoids dividing by zero when every charted day sums to zero.
    val max = days.maxOf { it.second }.coerceAtLeast(1)
    // The ISO form of today's date is compared with each day string, so the bar for today is drawn
    // in coral.
    val today = LocalDate.now().toString()
    var drawn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { drawn = true }
    val grow by animateFloatAsState(if (drawn) 1f else 0f, tween(700), label = "bars")
    val h = 120.dp

    Card {
        // The row is 50 dp taller than the tallest bar, which leaves room for the amount label
        // above it.
        Row(Modifier.fillMaxWidth().height(h + 50.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            days.forEach { (d, paise) ->
                Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                    // The rupee sign is stripped so the amount fits over narrow bars.
                    Text(compact(paise).removePrefix("₹"), color = C.ink2, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Gap(4)
                    Box(
                        Modifier.fillMaxWidth().height((h * (paise.toFloat() / max) * grow).coerceAtLeast(3.dp))
                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 2.dp, bottomEnd = 2.dp))
                            .background(if (d == today) C.coral else C.navy),
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The date labels sit in a separate row with the same spacing and weights, so each one
            // lines up under its bar. A string that fails to parse is shown as it is.
            days.forEach { (d, _) ->
                Text(runCatching { LocalDate.parse(d).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)) }.getOrDefault(d), color = C.muted, fontSize = 10.5.sp, textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun CategoryBudgets(s: Stats) {
    // Only categories that have a budget get a row. With none, the owner is pointed to Edit
    // instead.
    val budgeted = s.cats.filter { it.budget != null }
    if (budgeted.isEmpty()) {
        Sub("No category budgets yet. The trip owner can set them (for example Food ₹8,000) under Edit.")
        return
    }
    budgeted.forEach { c ->
        val budget = c.budget!!
        // The fraction is not clamped, so spending over budget passes a value above 1 to
        // ProgressBar.
        val frac = c.paise.toFloat() / budget
        Column(Modifier.padding(vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CatTile(c.id, size = 32.dp)
                HGap(10)
                Text(category(c.id).label, color = C.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("${Fmt.money(c.paise)} of ${Fmt.money(budget)}", color = C.muted, fontSize = 13.sp)
            }
            Gap(8)
            ProgressBar(frac, height = 9.dp)
            Gap(4)
            // Over budget is checked first and shown in red. Spending exactly equal to the budget
            // is not over and falls into the amber case. For example, 7,000 of 8,000 gives 0.875,
            // which is amber.
            val (msg, color) = when {
                c.paise > budget -> "Over by " + Fmt.money(c.paise - budget) to C.red
                frac >= 0.8f -> "${pct(c.paise, budget)}% used — nearly there" to C.amber
                else -> "${pct(c.paise, budget)}% used · ${Fmt.money(budget - c.paise)} left" to C.green
            }
            Text(msg, color = color, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}
