/*
 * Shows a trip as a paged story. It starts plan loading for the trip and waits until both the trip
 * and its bundle are present. It then builds one ReplayDay per day from the bundle's expenses, the
 * plan and a per-date photo count taken from the trip's vault. A HorizontalPager shows one DayPage
 * per day plus a closing LastPage. The progress dots and the Back/Next buttons all read and move
 * the same pager state. The photo map is built once and used twice: for the counts passed into
 * replayDays, and for the thumbnails each DayPage shows.
 */
package com.ixvonex.tripmate.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.ReplayDay
import com.ixvonex.tripmate.Stats
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.Vault
import com.ixvonex.tripmate.replayDays
import com.ixvonex.tripmate.stats
import kotlinx.coroutines.launch

/** "Replay the trip" — the trip as a story. Swipeable day cards: what you spent, what it was for,
 *  and if you shot any that day, their photos. The last card sums the trip up and shares
 *  the trip picture. */
@Composable
fun ReplayScreen(ui: Ui, tripId: String, uid: String) {
    val ctx = ui.context
    val live = Live.trip(tripId)
    // Keyed on tripId, so plan loading starts again only when a different trip is opened, not on
    // every recomposition.
    LaunchedEffect(tripId) { live.startPlan() }

    val trip = live.trip
    val bundle = live.bundle
    // Until both the trip and its bundle arrive, only the loading view is shown and nothing below
    // runs.
    if (trip == null || bundle == null) { Loading(); return }

    val vault = Vault.of(ctx, tripId)
    val photosByDay = remember(vault.data.memories) {
        // Only memories of kind "photos" count; they are grouped by date and their photo lists
        // flattened, so two photo memories on one date holding 2 and 3 photos give that date 5
        // entries.
        vault.data.memories.filter { m -> m.kind == "photos" }.groupBy { it.dateISO }.mapValues { (_, ms) -> ms.flatMap { it.photos } }
    }
    val days = remember(bundle.expenses, live.plan, vault.data.memories) {
        // Rebuilt when expenses, plan or memories change; the lambda turns each date into its
        // photo count, 0 for a date with no photo memories.
        replayDays(bundle, live.plan) { date -> photosByDay[date]?.size ?: 0 }
    }
    val st = stats(bundle)
    // Example: 4 days give 5 pages, pages 0 to 3 for the days and page 4 for the sum-up.
    val pages = days.size + 1                                            // + the closing sum-up page
    val pager = rememberPagerState(pageCount = { pages })
    // Can be null; DayPage then receives a null id and the name looked up for an empty string.
    val me = trip.meId(uid)

    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("Trip replay", onBack = { ui.back() }, sub = trip.name)
        if (days.isEmpty()) {
            EmptyState("🕘", "Nothing to replay yet", "Add a few expenses, or a line or two to the plan, and the trip's story appears here.", Ic.clock)
            // With no days only the empty state shows, so the pager, dots and controls never
            // appear even though pages would be 1.
            return@Column
        }

        // Day progress dots.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), Arrangement.spacedBy(4.dp)) {
            // A dot is filled for every page up to and including the current one, so on page 2 of
            // 5 the first three are navy.
            repeat(pages) { i ->
                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(99.dp)).background(if (i <= pager.currentPage) C.navy else C.line))
            }
        }

        HorizontalPager(state = pager, modifier = Modifier.weight(1f), pageSpacing = 8.dp) { page ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 16.dp)) {
                // Photos are looked up again by the day's date, since the day itself is built only
                // from a count.
                if (page < days.size) DayPage(ctx, tripId, days[page], trip.nameOf(me ?: ""), me, photosByDay[days[page].dateISO].orEmpty())
                else LastPage(ui, trip, st, days)
            }
        }

        // Pager controls.
        Row(Modifier.fillMaxWidth().background(C.card).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
            // coerceAtLeast keeps the target at page 0 or above; the button is also disabled on
            // the first page.
            Btn("Back", { ui.scope.launch { pager.animateScrollToPage((pager.currentPage - 1).coerceAtLeast(0)) } }, Modifier.weight(1f), BtnKind.GHOST, enabled = pager.currentPage > 0, small = true)
            HGap(10)
            // days.size is the index of the last page, so the label reads "Done" only on the
            // sum-up page.
            Btn(if (pager.currentPage == days.size) "Done" else "Next", {
                // pages - 1 equals days.size, so on the last page a tap leaves the screen instead
                // of scrolling past the end.
                if (pager.currentPage == pages - 1) ui.back() else ui.scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            }, Modifier.weight(1f), small = true)
        }
    }
}

@Composable
private fun DayPage(ctx: Context, tripId: String, day: ReplayDay, myName: String, me: String?, photos: List<String>) {
    Gap(6)
    Text("DAY ${day.dayNo}", color = C.coral, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    Text(Texts.date(day.dateISO), color = C.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = display)
    Gap(14)

    if (photos.isNotEmpty()) {
        // At most three thumbnails; a single photo gets a taller 200dp row, while two or three
        // share a 140dp row.
        val shown = photos.take(3)
        Row(Modifier.fillMaxWidth().height(if (shown.size == 1) 200.dp else 140.dp), Arrangement.spacedBy(6.dp)) {
            shown.forEach { p ->
                VaultPhoto(Vault.mediaFile(ctx, tripId, p), Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(16.dp)), decodeMax = 700)
            }
        }
        // Example: 5 photos show 3 thumbnails and "+2 more in Memories".
        if (photos.size > shown.size) Sub("+${photos.size - shown.size} more in Memories", size = 12.5f)
        Gap(14)
    }

    Card {
        // The expense list below is checked separately, so a day with expenses totalling zero
        // shows "A quiet day" and still lists them.
        if (day.total > 0) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(Fmt.money(day.total), color = C.ink, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
                HGap(8)
                Text("on ${day.expenses.size} ${if (day.expenses.size == 1) "thing" else "things"}", color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        } else {
            Text("A quiet day", color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
            Sub("Nothing was spent.")
        }
        if (day.expenses.isNotEmpty()) {
            Gap(6)
            // Only the first four expenses are listed, in the order the day holds them; any
            // remainder is counted just after the list.
            day.expenses.take(4).forEachIndexed { i, e ->
                if (i > 0) Divider()
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CatTile(e.category, 34.dp)
                    HGap(10)
                    Text(e.description.ifEmpty { "Untitled" }, modifier = Modifier.weight(1f), color = C.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    MoneyText(e.amountPaise, size = 14)
                }
            }
            // Example: 6 expenses list 4 rows and "and 2 more".
            if (day.expenses.size > 4) Sub("and ${day.expenses.size - 4} more", size = 12.5f)
        }
    }

    if (day.plan.isNotEmpty()) {
        Gap(12)
        SectionLabel("On the plan")
        Card(padding = 4.dp) {
            day.plan.forEachIndexed { i, it ->
                if (i > 0) Divider()
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon follows the item's kind, and the tint is green for done items and
                    // muted otherwise.
                    Icon(planIcon(it.kind), null, Modifier.size(18.dp), tint = if (it.done) C.green else C.muted)
                    HGap(10)
                    Text(it.title, modifier = Modifier.weight(1f), color = C.ink, fontSize = 14.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // When prettyTime returns null, the row shows no time.
                    prettyTime(it.time)?.let { t -> Text(t, color = C.muted, fontSize = 12.5.sp) }
                }
            }
        }
    }
    Gap(20)
}

@Composable
private fun LastPage(ui: Ui, trip: Trip, st: Stats, days: List<ReplayDay>) {
    // Null only when days is empty; on a tie, the earliest day with the highest total wins.
    val busiest = days.maxByOrNull { it.total }
    Gap(6)
    Text("THAT WAS THE TRIP", color = C.coral, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    Text(Fmt.money(st.total), color = C.ink, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
    Sub("${Fmt.money(st.perTraveller)} each · ${Fmt.money(st.dailyAverage)} a day", size = 14.5f)
    Gap(16)
    StatRow(listOf(
        days.size.toString() to (if (days.size == 1) "Day" else "Days"),
        st.count.toString() to (if (st.count == 1) "Expense" else "Expenses"),
        days.count { it.photoCount > 0 }.toString() to "Days with photos",
    ))
    Gap(16)
    // Hidden when no day has a total above zero, so a day with nothing spent is never shown as the
    // busiest.
    if (busiest != null && busiest.total > 0) {
        Card {
            SectionLabel("The busiest day")
            Text("Day ${busiest.dayNo} · ${Texts.date(busiest.dateISO)}", color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = display)
            Sub("${Fmt.money(busiest.total)} on ${busiest.expenses.size} ${if (busiest.expenses.size == 1) "thing" else "things"}" +
                    (busiest.expenses.firstOrNull()?.let { " — the biggest was ${it.description.ifEmpty { "an expense" }} at ${Fmt.money(it.amountPaise)}" } ?: ""))
        }
    }
    Gap(12)
    CategoryBar(st)
    Gap(18)
    Btn("Share the trip picture", {
        // Runs inside ui.work with a progress message while the trip picture is drawn and offered.
        ui.work("Drawing the trip picture…") {
            loadBundleAndOffer(trip, ui)
        }
    }, Modifier.fillMaxWidth(), icon = Ic.share)
    Gap(20)
}
