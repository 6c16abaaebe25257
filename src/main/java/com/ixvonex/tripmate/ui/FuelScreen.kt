/*
 * Shows a trip's fuel mileage and fuel cost, working from the trip bundle that Live.trip supplies
 * and the figures fuelStats derives from it. The screen has four outcomes: a loading view, a
 * trip-gone view, an empty state, or a scrolling list with a summary card, a stat row and one row
 * per fill-up. The canAdd flag controls both add actions, so the empty state's button and the
 * bottom button follow the same archived and membership check. Both add actions open a new expense
 * with the fuel category preselected.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.fuelStats
import java.util.Locale

/** Mileage and fuel cost, computed from the trip's fuel expenses.
 *  Mileage needs two fill-ups with odometer readings. */
@Composable
fun FuelScreen(ui: Ui, tripId: String, uid: String) {
    val live = Live.trip(tripId)
    val bundle = live.bundle
    // With no bundle yet, the screen shows a spinner while loading and TripGone otherwise. The
    // plain return ends the composable early, so nothing below reads a null bundle.
    if (bundle == null) {
        if (live.loading) Column(Modifier.fillMaxSize().background(C.bg)) {
            TopBar("Fuel", { ui.back() })
            Loading()
        } else TripGone(ui, "Fuel")
        return
    }
    val trip = bundle.trip
    val stats = fuelStats(bundle)
    // Adding needs an unarchived trip and the current user to be a participant, meaning meId
    // resolves for this uid.
    val canAdd = !trip.archived && trip.meId(uid) != null

    Box(Modifier.fillMaxSize().background(C.bg)) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Fuel", { ui.back() }, sub = trip.name)

            if (stats.fills.isEmpty()) {
                EmptyState(
                    "", "No fill-ups yet",
                    "Add fuel as an expense (category Fuel) with the litres and odometer reading. TripMate works out the mileage and cost per km.",
                    Ic.fuel,
                    action = if (canAdd) "Add fill-up" else null,
                    onAction = { ui.go(Page.Expense(trip.id, null, "fuel")) },
                )
                // This return only leaves the inner Column, so the Box still reaches the bottom
                // button check, which stays hidden because the fills list is empty.
                return@Column
            }

            // The 110dp bottom padding keeps the last rows scrollable above the add button, which
            // is overlaid at the bottom of the Box.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp)) {
                Card {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text("Mileage", color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                stats.kmPerLitre?.let { "${"%.1f".format(Locale.ENGLISH, it)} km/L" } ?: "–",
                                color = C.green, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display,
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text("Fuel cost", color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                stats.costPerKmPaise?.let { Fmt.money(it, true) + "/km" } ?: "–",
                                color = C.ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display,
                            )
                        }
                    }
                    // This hint appears only while mileage can't yet be computed.
                    if (stats.kmPerLitre == null) {
                        Sub("Mileage appears after two fill-ups with the odometer reading (fill the tank full each time for the best number).", size = 12.5f)
                    }
                }
                Gap(16)
                // litresMl holds millilitres, so 45500 becomes "45.5 L". Zero litres and a null
                // distance or average show a dash.
                StatRow(listOf(
                    Fmt.money(stats.totalPaise) to "Spent",
                    (if (stats.litresMl > 0) "%.1f L".format(Locale.ENGLISH, stats.litresMl / 1000.0) else "–") to "Fuel",
                    (stats.distanceKm?.let { "$it km" } ?: "–") to "Driven",
                    (stats.avgPricePaise?.let { Fmt.money(it, true) } ?: "–") to "Avg / L",
                ))

                SectionHead("Fill-ups")
                stats.fills.forEachIndexed { i, e ->
                    if (i > 0) Divider()
                    val f = e.fuel
                    // The per-litre price is amountPaise × 1000 / litresMl, rounded. For example,
                    // 500000 paise for 50000 ml gives 10000 paise per litre. The price part is
                    // omitted when litres weren't recorded.
                    val price = f?.litresMl?.let { l -> "%.1f".format(Locale.ENGLISH, l / 1000.0) + " L × " + Fmt.money(Math.round(e.amountPaise * 1000.0 / l), true) }
                    // Kitty payment takes precedence. Otherwise only a single payer gets a label,
                    // and several payers yield null, which drops out of the subtitle.
                    val who = if (e.fromKitty) "from kitty" else e.paidBy.singleOrNull()?.let { p ->
                        if (p.participantId == trip.meId(uid)) "you paid" else "${trip.nameOf(p.participantId)} paid"
                    }
                    val sub = listOfNotNull(price, who)
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            ExpenseLine(
                                e,
                                (listOfNotNull(f?.station) + sub).joinToString(" · ").ifEmpty { e.description },
                                trip.id,
                            ) { ui.go(Page.Expense(trip.id, e.id)) }
                            f?.odometerKm?.let { km ->
                                Sub(
                                    "Odometer " + Fmt.money(km * 100).removePrefix("₹") + " km · " + Texts.date(e.dateISO),
                                    modifier = Modifier.padding(start = 60.dp), size = 12f,
                                )
                            }
                        }
                    }
                }
                Gap(10)
                Sub("Each fill-up is a Fuel expense, split with the group like any other — you enter it only once.", size = 12.5f)
            }
        }
        // This button only appears once fill-ups exist, because the empty state already offers its
        // own add action.
        if (canAdd && stats.fills.isNotEmpty()) {
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(C.bg)
                    .navigationBarsPadding().padding(16.dp),
            ) {
                Btn("Add fill-up", { ui.go(Page.Expense(trip.id, null, "fuel")) },
                    modifier = Modifier.fillMaxWidth(), icon = Ic.fuel)
            }
        }
    }
}
