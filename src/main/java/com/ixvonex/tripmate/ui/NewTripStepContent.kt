/*
 * Renders one page of a multi-step new-trip wizard, chosen by a step index, inside a scrolling
 * column. The class is built with the wizard's shared state: mutable text holders for name,
 * destination, dates, guest entry and budget, plus a guest list, the step counter and a forward
 * flag. Each page edits those holders directly. Derived values (day count, budget in paise,
 * whether moving on is allowed) come in as plain values, so a new instance reflects each
 * recomposition. Moving ahead goes through next(lastIndex, step, forward), which updates the
 * shared step and direction state.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Money
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.autoCover

/**
 * Holds references rather than copies of the mutable wizard state, so writes from any page are
 * seen by the caller and by the other pages. canNext, days and budgetPaise are read-only snapshots
 * that the caller must recompute after edits.
 */
internal class NewTripStepContent(
    private val lastIndex: Int,
    private val focus: FocusRequester,
    private val canNext: Boolean,
    private val days: Int?,
    private val guests: SnapshotStateList<String>,
    private val budgetPaise: Long?,
    private val name: MutableState<String>,
    private val step: MutableIntState,
    private val forward: MutableState<Boolean>,
    private val dest: MutableState<String>,
    private val ui: Ui,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val guest: MutableState<String>,
    private val budget: MutableState<String>,
    private val cover: MutableState<String?>,
) {
    /**
     * Builds the page for the given index. Indexes 0 to 4 are input pages, and any other index
     * falls through to the final cover-and-summary page.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        index: Int,
    ) = Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 18.dp),
    ) {
        // Shows a one-based position, so index 0 with lastIndex 5 reads "STEP 1 OF 6".
        Text(
            "STEP ${index + 1} OF ${lastIndex + 1}",
            color = C.coralInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )
        // The same index also picks the input block below, so titles and inputs must stay in
        // matching order.
        val (title, prompt) =
            when (index) {
                0 -> "Name your trip" to "Something you will recognise later."
                1 -> "Where are you going?" to "A city, a region, or a few stops."
                2 -> "When?" to "Pick the first and last day. You can skip this."
                3 -> "Who is coming?" to "Add friends now, or invite them later with a link."
                4 -> "Set a budget?" to "TripMate warns you gently as you get close."
                else -> "Your trip is ready!" to "Pick a cover. Everything can be changed later."
            }
        Text(
            title,
            color = C.ink,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = display,
            letterSpacing = (-0.6).sp,
            lineHeight = 36.sp,
        )
        Sub(prompt, size = 15f)
        Gap(22)
        when (index) {
            // Pressing done on the keyboard advances only when canNext allows it, so an invalid
            // name keeps the user on this page.
            0 ->
                Field(
                    name.value,
                    { name.value = it },
                    "Kerala Road Trip",
                    Modifier.fillMaxWidth(),
                    focusRequester = focus,
                    onDone = { if (canNext) next(lastIndex, step, forward) },
                    label = "Trip name",
                )

            // Unlike the name page, done here advances without checking canNext, so an empty
            // destination is accepted.
            1 -> {
                Field(
                    dest.value,
                    { dest.value = it },
                    "Kerala",
                    Modifier.fillMaxWidth(),
                    focusRequester = focus,
                    onDone = { next(lastIndex, step, forward) },
                    label = "Destination",
                )
                Gap(14)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chips receive the same destination holder the text field edits, so
                    // choosing one can change what the field shows.
                    DestinationChips(dest)
                }
            }

            2 -> {
                // The two pickers get the same pair of holders in swapped order, so each one edits
                // its own date and also sees the other.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        Labeled("First day") { DayPicker(ui, start, end) }
                    }
                    Box(Modifier.weight(1f)) {
                        Labeled("Last day") { DayPicker(ui, end, start) }
                    }
                }
                // A null, zero or negative day count hides the line, and exactly one day drops the
                // plural "s".
                days?.takeIf { it > 0 }?.let {
                    Gap(12)
                    Sub("$it day${if (it == 1) "" else "s"}", C.navyInk, 15f)
                }
                // canNext is the only signal checked here, so this date-order message appears
                // whenever the caller reports the page as not passable.
                if (!canNext) {
                    Gap(8)
                    Sub("The last day is before the first day.", color = C.red)
                }
            }

            3 -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Done and the Add button share one rule: blank input is ignored, otherwise
                    // the trimmed name is appended and the entry is cleared. Repeated names are
                    // appended again.
                    Field(
                        guest.value,
                        { guest.value = it },
                        "Friend's name",
                        Modifier.weight(1f),
                        focusRequester = focus,
                        onDone = { if (guest.value.isNotBlank()) { guests += guest.value.trim(); guest.value = "" } },
                        label = "Friend's name",
                    )
                    HGap(8)
                    Btn(
                        "Add",
                        {
                            if (guest.value.isNotBlank()) {
                                guests += guest.value.trim(); guest.value = ""
                            }
                        },
                        enabled = guest.value.isNotBlank(),
                        kind = BtnKind.PRIMARY,
                    )
                }
                Gap(14)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The current user is always listed first and is not part of guests, so
                    // removing guests never removes them.
                    Avatar(ui.name, 36.dp)
                    HGap(10)
                    Text("${ui.name} (you)", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // Each remove button captures its row position i, so the list is re-read on the
                // next composition after a removal.
                guests.forEachIndexed { i, g ->
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(g, 36.dp)
                        HGap(10)
                        Text(g, Modifier.weight(1f), color = C.ink, fontSize = 15.sp)
                        IconBtn(Ic.close, "Remove $g", { guests.removeAt(i) }, color = C.muted, size = 40.dp)
                    }
                }
            }

            4 -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("₹", color = C.faint, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                    // Every character except digits and dots is stripped as the user types, so
                    // "1,500" becomes "1500". Converting the text to paise happens in the caller,
                    // which passes back budgetPaise.
                    Field(
                        budget.value,
                        { budget.value = it.replace(Regex("[^\\d.]"), "") },
                        "0",
                        Modifier.weight(1f),
                        "money",
                        true,
                        focus,
                        { next(lastIndex, step, forward) },
                        label = "Budget in rupees",
                    )
                }
                // Shown only when a budget was parsed. The headcount adds one for the user to the
                // guest count. For example, 3,000,000 paise over 3 days with 2 guests reads as
                // about 1,000,000 paise a day and 1,000,000 paise per person, each formatted by
                // rupees.
                budgetPaise?.let {
                    val people = guests.size + 1
                    val rate = days?.takeIf { days -> days > 0 }?.let { day -> "About ${rupees(it.toDouble() / day)} a day" }
                    Sub(
                        listOfNotNull(rate, "${rupees(it.toDouble() / people)} per person").joinToString(" · "),
                        C.navyInk,
                        15f,
                    )
                }
                Gap(8)
                Sub("Category budgets (food, hotel…) can be added from the trip later.", size = 13f)
            }

            else -> {
                // A cover chosen by the user wins. Otherwise one is derived from destination and
                // name, so the preview changes as those fields change until a cover is picked.
                val coverId = cover.value ?: autoCover(dest.value, name.value)
                Box(Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(24.dp))) {
                    Cover(coverId, Modifier.fillMaxSize())
                }
                Gap(12)
                // A blank name is previewed as "My trip".
                Text(name.value.ifBlank { "My trip" }, color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                // Any empty parts (blank destination, no dates, no budget) are dropped before
                // joining with " · ". The traveller count always appears and includes the user.
                Sub(
                    listOfNotNull(
                        dest.value.takeIf { it.isNotBlank() },
                        days?.let { Texts.count(it, "day") },
                        Texts.count(guests.size + 1, "traveller"),
                        budgetPaise?.let { "${Fmt.money(it)} budget" },
                    ).joinToString(" · "),
                )
                Gap(14)
                // Picking a cover stores it in the shared holder, which stops the automatic choice
                // from applying.
                CoverPicker(coverId) { cover.value = it }
            }
        }
    }

    // Amounts are in paise; rounds to whole rupees before formatting.
    private fun rupees(d: Double): String = Fmt.money(Money.jsRound(d / 100) * 100)
}
