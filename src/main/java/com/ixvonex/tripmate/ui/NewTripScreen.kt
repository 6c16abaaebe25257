/*
 * Builds the two trip forms: a six-step creator that keeps every answer in remembered state and
 * animates between steps, and an editor that seeds its fields once from the live trip and writes
 * back only the details that differ. In the creator, the back handler, the step buttons and the
 * slide animation all share the step counter and a direction flag, so each move sets the direction
 * before it changes the step. The editor first waits for the trip to load, then shows either the
 * stored details read-only or the editable fields. Its Save compares typed values with stored ones
 * before calling Cloud.updateTripMeta. paiseOf and rupeeText convert between the rupee text in the
 * boxes and paise amounts.
 */
package com.ixvonex.tripmate.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Money
import com.ixvonex.tripmate.PICK_CATEGORIES
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.autoCover
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Moves the creator one step on, up to [last]; the next step slides in from the right. */
internal fun next(last: Int, step: MutableIntState, forward: MutableState<Boolean>) {
    // The step stops at last, so Next on the final step changes neither the step nor the slide
    // direction.
    if (step.intValue < last) {
        // The direction is set before the step changes, so the transition that the new step starts
        // already reads the forward slide.
        forward.value = true
        step.intValue++
    }
}

/** Typed rupees -> paise; the text keeps only digits and dots, so the leading number is used. */
private fun paiseOf(text: String): Long? = Money.jsRound(Money.jsParseFloat(text) * 100).takeIf { it > 0 }

/** Paise -> the plain rupee text an amount box shows, e.g. 4000000 -> "40000". */
private fun rupeeText(paise: Long?): String = paise?.let { Money.jsNum(it / 100.0) } ?: ""

// ---------------------------------------------------------------- New trip
// ---------------------------------------------------------------------------------------------------------------------
@Composable
fun NewTripScreen(ui: Ui, uid: String) {
    // Steps run from 0 to this index, six in all. Only the last one shows Create trip instead of
    // Skip and Next.
    val lastIndex = 5
    // Held with remember so the step survives recomposition. The animation, the button row and the
    // focus effect all key off its value.
    val step = remember { mutableIntStateOf(0) }
    // True slides the next step in from the right and false from the left. next and back set it
    // before they move the step.
    val forward = remember { mutableStateOf(true) }
    val name = remember { mutableStateOf("") }
    val dest = remember { mutableStateOf("") }
    // Dates are ISO days; an empty string means not picked.
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val guest = remember { mutableStateOf("") }
    // A snapshot list, so adding or removing a guest recomposes the screen. The same list is later
    // handed to createNewTrip.
    val guests = remember { mutableStateListOf<String>() }
    val budget = remember { mutableStateOf("") }
    // Starts as null, meaning no cover picked, and is passed as is to createNewTrip.
    val cover = remember { mutableStateOf<String?>(null) }
    // One requester is shared with the step content, and the effect below asks it for focus after
    // each slide.
    val focus = remember { FocusRequester() }

    // An unpicked day is the empty string, which fails to parse. So an unpicked day and any
    // malformed text both end up as null.
    val first = runCatching { LocalDate.parse(start.value) }.getOrNull()
    val last = runCatching { LocalDate.parse(end.value) }.getOrNull()
    // Both ends count, so the same first and last day is one day; an inverted range gives 0 or less.
    val days = if (first != null && last != null) (ChronoUnit.DAYS.between(first, last) + 1).toInt() else null
    // Recomputed on every recomposition from the typed text, so the amount passed on creation
    // matches the box.
    val budgetPaise = paiseOf(budget.value)
    // Only step 0 and step 2 can block. On step 0 the name must not be blank. On step 2 the dates
    // may be left out but not inverted.
    val canNext = when (step.intValue) {
        0 -> name.value.isNotBlank()
        2 -> days == null || days > 0
        else -> true
    }

    // System back walks back through the steps; on the first step it leaves the page.
    val back: () -> Unit = {
        if (step.intValue > 0) {
            forward.value = false
            step.intValue--
        } else ui.back()
    }
    // Enabled only above step 0, so on the first step the system back gesture is not taken here
    // and goes to the next handler. The top bar still calls back, which then runs ui.back().
    BackHandler(enabled = step.intValue > 0) { back() }

    // Steps with a text box take the keyboard once the slide has finished.
    LaunchedEffect(step.intValue) {
        // Step 2 and the last step get no focus request.
        if (step.intValue != 2 && step.intValue != lastIndex) {
            // 260 ms outlasts the 240 ms slide. Because the effect is keyed on the step, a quick
            // further step change cancels this wait and starts a new one.
            delay(260)
            // requestFocus throws when the requester is not attached to a field on the shown step,
            // and that failure is dropped here.
            runCatching { focus.requestFocus() }
        }
    }

    // Every piece of state is handed to one content object, which draws whichever step index
    // AnimatedContent passes it.
    val content = NewTripStepContent(
        lastIndex, focus, canNext, days, guests, budgetPaise, name, step, forward,
        dest, ui, start, end, guest, budget, cover,
    )
    Column(Modifier.fillMaxSize().background(C.bg).imePadding()) {
        TopBar("New trip", back)
        // The entering step starts a quarter width aside and fades in over 200 ms, while the
        // leaving step only fades out in 140 ms. For a 400 px area it starts 100 px to the right
        // going forward, or 100 px to the left going back. Each page is drawn from the index given
        // to its lambda, not from step.intValue, so the leaving step keeps its own page during the
        // fade.
        AnimatedContent(
            targetState = step.intValue,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                (slideInHorizontally(tween(240)) { w -> if (forward.value) w / 4 else -w / 4 } +
                    fadeIn(tween(200))) togetherWith fadeOut(tween(140))
            },
            label = "newTrip",
        ) { index ->
            content.invoke(this, index)
        }
        Row(
            Modifier.fillMaxWidth().background(C.bg).navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Until the last step the row offers Next, plus Skip from step 1 on. Both are gated by
            // canNext, so an inverted date range also blocks skipping.
            if (step.intValue < lastIndex) {
                // The middle steps are optional and can be skipped; the name cannot.
                if (step.intValue > 0) {
                    // Skip gets its own action object but the same bounds and direction state as
                    // Next.
                    Btn("Skip", SkipStepAction(lastIndex, step, forward), Modifier.weight(1f), BtnKind.GHOST,
                        enabled = canNext)
                }
                Btn("Next", NextStepAction(lastIndex, step, forward), Modifier.weight(1f), BtnKind.PRIMARY,
                    enabled = canNext)
            } else {
                // Enabled only while the name is non-blank. The create call receives the parsed
                // paise together with the state holders of the form.
                Btn("Create trip", {
                    // createNewTrip runs inside the block handed to ui.work, together with the
                    // progress label.
                    ui.work("Creating your trip…") {
                        createNewTrip(budgetPaise, guests, uid, ui, name, start, end, dest, cover)
                    }
                }, Modifier.fillMaxWidth(), BtnKind.GREEN, enabled = name.value.isNotBlank())
            }
        }
    }
}

// ---------------------------------------------------------------- Edit trip
// ---------------------------------------------------------------------------------------------------------------------
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditTripScreen(ui: Ui, tripId: String, uid: String) {
    // Live.trip supplies both the trip and a loading flag. While the trip is null, the screen
    // shows a spinner under the top bar when loading, and TripGone otherwise.
    val live = Live.trip(tripId)
    val trip = live.trip
    if (trip == null) {
        if (live.loading) Column(Modifier.fillMaxSize().background(C.bg)) {
            TopBar("Edit trip", ui::back); Loading()
        } else TripGone(ui, "Edit trip")
        // Returning here keeps the remember calls below from running before a trip exists, so each
        // field is seeded from stored values.
        return
    }
    // Only whoever made the trip edits it, and only while it is not archived, as in the trip menu.
    val readOnly = trip.createdBy != uid || trip.archived

    // Seeded once from the stored trip; later changes by others do not overwrite what is being typed.
    val name = remember(trip.id) { mutableStateOf(trip.name) }
    val dest = remember(trip.id) { mutableStateOf(trip.destination ?: "") }
    val start = remember(trip.id) { mutableStateOf(trip.startDate) }
    val end = remember(trip.id) { mutableStateOf(trip.endDate) }
    // The stored paise become rupee text, and a trip with no budget shows an empty box.
    val budget = remember(trip.id) { mutableStateOf(rupeeText(trip.budgetPaise)) }
    // Maps each category id to rupee text, one entry per stored category budget.
    // CategoryBudgetRows edits it in place.
    val catB = remember(trip.id) {
        mutableStateMapOf<String, String>().apply { trip.categoryBudgets.forEach { (k, v) -> put(k, rupeeText(v)) } }
    }
    val transport = remember(trip.id) { mutableStateOf(trip.transport ?: "") }
    val stay = remember(trip.id) { mutableStateOf(trip.stay ?: "") }
    val cover = remember(trip.id) { mutableStateOf(trip.cover) }
    // With no cover picked, the picture is derived again on each recomposition from the typed
    // destination and name, so it follows the typing until a scene is chosen.
    val coverId = cover.value ?: autoCover(dest.value, name.value)

    Column(Modifier.fillMaxSize().background(C.bg).imePadding()) {
        TopBar(if (readOnly) "Trip details" else "Edit trip", ui::back, trip.name)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(150.dp).clip(RoundedCornerShape(24.dp))) {
                Cover(coverId, Modifier.fillMaxSize())
            }

            // The read-only view shows the stored trip, not the remembered fields, with a dash for
            // each missing value.
            if (readOnly) {
                Gap(8)
                Sub(
                    if (trip.archived) "This trip is archived, so its details cannot be changed. Reopen it first."
                    else "Only whoever made the trip can change its details.",
                    size = 12.5f,
                )
                SectionLabel("Trip")
                Card {
                    DetailRow("Name", trip.name)
                    DetailRow("Destination", trip.destination ?: "–")
                    DetailRow("First day", trip.startDate?.let { Texts.date(it) } ?: "–")
                    DetailRow("Last day", trip.endDate?.let { Texts.date(it) } ?: "–")
                    DetailRow("Transport", trip.transport ?: "–")
                    DetailRow("Stay", trip.stay ?: "–")
                }
                SectionLabel("Budget")
                Card {
                    DetailRow("Total", trip.budgetPaise?.let { Fmt.money(it) } ?: "–")
                    // Rows follow PICK_CATEGORIES order and show only categories that carry their
                    // own budget. Stored ids outside that list are not shown.
                    PICK_CATEGORIES.forEach { c ->
                        trip.categoryBudgets[c.id]?.let { DetailRow(c.label, Fmt.money(it)) }
                    }
                }
            } else {
                SectionLabel("Trip")
                Labeled("Trip name") { Field(name.value, { name.value = it }, "Kerala Road Trip", Modifier.fillMaxWidth()) }
                Labeled("Destination") { DestinationField(dest).Content() }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    with(IdeaPills(dest)) { Content() }
                }

                SectionLabel("Dates")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The first-day field gets both date states, while the last-day field gets
                    // only its own.
                    Box(Modifier.weight(1f)) { Labeled("First day") { StartDateField(ui, start, end).Content() } }
                    Box(Modifier.weight(1f)) { Labeled("Last day") { EndDateField(ui, end) } }
                }

                SectionLabel("Budget")
                Labeled("Total budget (₹)") { BudgetField(budget).Content() }
                Card { with(CategoryBudgetRows(catB)) { Content() } }

                SectionLabel("Getting there and staying")
                Labeled("Transport") { Field(transport.value, { transport.value = it }, "Car, train, flight…", Modifier.fillMaxWidth()) }
                Labeled("Stay") { StayField(stay).Content() }

                SectionLabel("Cover")
                // coverId is passed here, so an automatic cover appears outlined until the user
                // picks one. The pick is then kept in cover.
                CoverPicker(coverId) { cover.value = it }

                Gap(14)
                Btn("Save", {
                    // Typed values are normalised to match the stored form. Text is trimmed and
                    // blank text becomes null, amounts become paise, and category boxes that give
                    // no positive amount are dropped from the map.
                    val typed = mapOf(
                        "name" to name.value.trim(),
                        "destination" to dest.value.trim().ifBlank { null },
                        "startDate" to start.value,
                        "endDate" to end.value,
                        "budgetPaise" to paiseOf(budget.value),
                        "categoryBudgets" to catB.mapNotNull { (k, v) -> paiseOf(v)?.let { k to it } }.toMap(),
                        "transport" to transport.value.trim().ifBlank { null },
                        "stay" to stay.value.trim().ifBlank { null },
                        "cover" to cover.value,
                    )
                    // The keys must match those of typed, since the filter looks each typed key up
                    // here.
                    val stored = mapOf(
                        "name" to trip.name, "destination" to trip.destination, "startDate" to trip.startDate,
                        "endDate" to trip.endDate, "budgetPaise" to trip.budgetPaise, "categoryBudgets" to trip.categoryBudgets,
                        "transport" to trip.transport, "stay" to trip.stay, "cover" to trip.cover,
                    )
                    // Only what changed is written, so History names just those details.
                    val fields = typed.filter { (k, v) -> v != stored[k] }
                    // Map values compare by content. So a budget box reading 40000 against a
                    // stored 4000000 paise counts as unchanged. With nothing changed no write
                    // happens, yet the message and the return still run.
                    if (fields.isNotEmpty()) Cloud.updateTripMeta(trip, fields, uid)
                    ui.say("Trip details saved")
                    ui.back()
                }, Modifier.fillMaxWidth(), BtnKind.GREEN, enabled = name.value.isNotBlank())
            }
        }
    }
}

/** One label and value line of the read-only details. */
@Composable
private fun DetailRow(label: String, value: String) {
    // The label takes all the free width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = C.muted, fontSize = 14.sp)
        Text(value, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
