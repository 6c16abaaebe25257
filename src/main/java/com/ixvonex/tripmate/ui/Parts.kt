/*
 * Gathers the pieces the trip screens share: fixed lists and lookups, text and sharing helpers, a
 * read of travellers' UPI ids from the users collection, two document-picker contracts, and
 * composables for money, budgets, health, balances, expenses, covers, dates and UPI payment. The
 * composables hold no trip data of their own. They draw values the caller has already worked out,
 * such as Stats, Health or a TripBundle, and report back through callbacks or a MutableState the
 * caller owns. Lookups fall back to a default for unknown ids. The UPI path runs from RemindBtn
 * through UpiOptions to openUpi, which tries the chosen app before offering any UPI app.
 */
package com.ixvonex.tripmate.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Expense
import com.ixvonex.tripmate.Files
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Health
import com.ixvonex.tripmate.Made
import com.ixvonex.tripmate.R
import com.ixvonex.tripmate.Stats
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.TripBundle
import com.ixvonex.tripmate.TripTime
import com.ixvonex.tripmate.Upi
import com.ixvonex.tripmate.Vault
import com.ixvonex.tripmate.autoCover
import com.ixvonex.tripmate.category
import com.ixvonex.tripmate.dateRange
import com.ixvonex.tripmate.pct
import com.ixvonex.tripmate.phaseLine
import kotlinx.coroutines.tasks.await
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// ── Domain pieces shared by the screens ─────────────────────────────────────

/** The trip tabs as (id, label). */
internal val TABS = listOf(
    "overview" to "Overview",
    "expenses" to "Expenses",
    "plan" to "Plan",
    "places" to "Places",
    "memories" to "Memories",
)

/** Destination ideas offered as pills on the new-trip destination step. */
internal val IDEAS = listOf("Goa", "Kerala", "Coorg", "Ooty", "Manali", "Jaipur", "Rishikesh", "Ladakh", "Hampi", "Pondicherry")

/** A fixed colour per category id, the same in both themes; unknown ids get the "misc" grey. */
fun catColor(id: String): Color = Color(
    when (id) {
        "stay" -> 0xFF5B6CC9
        "food" -> 0xFFEE6A3C
        "travel" -> 0xFF2F8FCE
        "fuel" -> 0xFFD9A13B
        "tickets" -> 0xFF9B59B6
        "drinks" -> 0xFF2BB3A3
        "shopping" -> 0xFFE0568A
        "toll" -> 0xFF7D8597
        "coffee" -> 0xFF8D5B3E
        "fun" -> 0xFFF2C12E
        "medical" -> 0xFFD64545
        "phone" -> 0xFF3FA66B
        else -> 0xFF9AA0AE
    }
)

/** Icon of a plan kind (PLAN_KINDS); unknown kinds get a star. */
fun planIcon(kind: String): ImageVector = when (kind) {
    "drive" -> Ic.car
    "sight" -> Ic.camera
    "food" -> Ic.food
    "stay" -> Ic.hotel
    else -> Ic.star
}

/** "14:30" → "2:30 pm"; null stays null, and a time that won't parse is shown as written. */
fun prettyTime(time: String?): String? {
    // A null time is passed straight through, so callers can drop the line.
    if (time == null) return null
    // LocalTime.parse takes ISO text such as 14:30 or 14:30:15. Anything else is returned
    // untouched rather than failing.
    val t = runCatching { LocalTime.parse(time) }.getOrNull() ?: return time
    // The English h:mm a pattern gives 2:30 PM, which is then lowercased, so 09:05 becomes 9:05 am
    // with no leading zero.
    return t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase(Locale.ENGLISH)
}

/** Who paid and which day, for an expense row: "you paid · Today", "from kitty · Mon, 3 Mar". */
fun expenseSubtitle(e: Expense, meId: String?, nameOf: (String) -> String): String {
    // The kitty flag wins over any payer list. A single payer is named, or called you when the id
    // matches meId. With no payers the who part is null.
    val who = when {
        e.fromKitty -> "from kitty"
        e.paidBy.size == 1 -> e.paidBy[0].participantId.let { if (it == meId) "you paid" else "${nameOf(it)} paid" }
        // Three payers give 3 people paid.
        e.paidBy.size > 1 -> "${e.paidBy.size} people paid"
        else -> null
    }
    // Null parts are dropped, so the middle dot appears only when both the who part and the day
    // label are present.
    return listOfNotNull(who, Texts.dayLabel(e.dateISO)).joinToString(" · ")
}

/** https://<invite_host>/join/<tripId> */
fun inviteLink(context: Context, tripId: String): String =
    "https://" + context.getString(R.string.invite_host) + "/join/" + tripId

/** Share the trip's invite link through the share sheet. */
fun invite(ui: Ui, trip: Trip) {
    // The message joins the trip name and its invite link, and the last argument is the share
    // sheet title.
    Files.text(ui.context, "Join “${trip.name}” on TripMate: ${inviteLink(ui.context, trip.id)}", "Invite people")
}

/** Share the trip summary as text; a member also gets their own part. */
fun shareSummary(ui: Ui, b: TripBundle, meId: String?) {
    // Transfers are worked out once and shared by the full summary and the personal part.
    val transfers = b.simplified()
    val full = Texts.fullSummary(b.trip, b.expenses, transfers, TripNameLookup(b.trip))
    // nets() gives a result that may fail. A failure, a null meId or an id missing from the map
    // all leave net null.
    val net = meId?.let { b.nets().getOrNull()?.get(it) }
    // Without a net, the personal part is left out and only the full summary is shared.
    val text = if (meId != null && net != null) full + "\n\n" + Texts.mySummary(b.trip, meId, net, transfers, TripNameLookup(b.trip)) else full
    Files.text(ui.context, text, "Share the summary")
}

/** UPI ids saved on the travellers' own accounts (users/{uid}.upiId), by participant id. */
suspend fun loadUpis(trip: Trip): Map<String, String> {
    // Reads run one after another, one awaited document per traveller with a uid. Travellers
    // without a uid are skipped.
    val out = HashMap<String, String>()
    for (p in trip.participants) {
        val uid = p.uid ?: continue
        // One unreadable account leaves only that traveller without an id.
        val upi = runCatching {
            // Each read suspends until the users document arrives, and an error in the read or the
            // await is caught by runCatching.
            Cloud.db.collection("users").document(uid).get().await().getString("upiId")
        }.getOrNull()
        // Null or blank ids are not stored, and the map is keyed by participant id, not by account
        // uid.
        if (!upi.isNullOrBlank()) out[p.id] = upi
    }
    return out
}

/** Save a Made to a document the user picks, named and typed after it. */
class SaveFile : ActivityResultContract<Made, Uri?>() {
    /**
     * CATEGORY_OPENABLE asks for documents that can be opened as streams. The Made's mime type and
     * name prefill the save dialog.
     */
    override fun createIntent(context: Context, input: Made): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mime)
            .putExtra(Intent.EXTRA_TITLE, input.name)

    /**
     * A cancelled dialog or a reply without data gives null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}

/** Pick one file of any type to open. */
class OpenFile : ActivityResultContract<Unit, Uri?>() {
    /**
     * Any MIME type may be picked.
     */
    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")

    /**
     * Same rule as SaveFile: only an OK result with data yields a Uri.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}

// ── Money ───────────────────────────────────────────────────────────────────

/** An amount in paise, bold. */
@Composable
fun MoneyText(paise: Long, size: Int = 15) {
    // Kept to one line so long amounts do not wrap inside rows.
    Text(Fmt.money(paise), color = C.ink, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = mono, maxLines = 1)
}

/** A balance with its sign: green when owed, red when owing, muted when settled. */
@Composable
fun SignedMoney(paise: Long, fontSizeSp: Int = 14) {
    // The sign text comes from Fmt.signed, and the colour is chosen from the same paise value, so
    // the text and colour agree.
    Text(
        Fmt.signed(paise),
        color = when {
            paise > 0 -> C.green
            paise < 0 -> C.red
            else -> C.muted
        },
        fontSize = fontSizeSp.sp, fontWeight = FontWeight.Bold, fontFamily = mono, maxLines = 1,
    )
}

/** A category's emoji on a tile tinted with its colour. */
@Composable
fun CatTile(id: String, size: Dp = 40.dp) {
    // Corner radius and emoji size scale with the tile. At the default 40 dp, the corners are 12
    // dp and the emoji is 18 sp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(catColor(id).copy(alpha = .16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The dp number is reused as an sp value for the emoji.
        Text(category(id).icon, fontSize = (size.value * 0.45f).sp)
    }
}

/** A rounded bar filled to frac (capped at full); green, amber from 80 %, red past 100 %. */
@Composable
fun ProgressBar(frac: Float, height: Dp = 8.dp) {
    // Checked from the top: 1.2 is red, exactly 1.0 is amber, and 0.5 is green.
    val color = when {
        frac > 1f -> C.red
        frac >= 0.8f -> C.amber
        else -> C.green
    }
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(99.dp)).background(C.track)) {
        // The fill is clamped, so a negative frac draws an empty track and anything over 1 draws a
        // full one, which the red colour then marks.
        Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(height).clip(RoundedCornerShape(99.dp)).background(color))
    }
}

/** A row of value-over-label tiles. */
@Composable
fun StatRow(items: List<Pair<String, String>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile gets equal weight, so the tiles split the row width evenly however many items
        // are passed.
        items.forEach { (value, label) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(C.card)
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Auto size steps the value down from 18 sp, to no less than 12 sp, to keep it on
                // one line.
                Text(value, color = C.ink, autoSize = TextAutoSize.StepBased(12.sp, 18.sp), fontWeight = FontWeight.ExtraBold, fontFamily = Display, maxLines = 1)
                Text(label, color = C.muted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Spend against the trip budget; without a budget, a prompt to set one (for whoever may edit). */
@Composable
fun BudgetCard(s: Stats, canEdit: Boolean, onEdit: () -> Unit) {
    val budget = s.budget
    Card {
        // With no budget, the card shows only the prompt, and return@Card skips everything below.
        if (budget == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("No budget yet", color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Display)
                    Sub("Set one to see how the trip is going.", size = 12.5f)
                }
                if (canEdit) Btn("Set budget", onEdit, kind = BtnKind.SOFT, small = true)
            }
            return@Card
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("BUDGET", color = C.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                Text("${Fmt.money(s.total)} of ${Fmt.money(budget)}", color = C.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, fontFamily = Display)
            }
            if (canEdit) Btn("Edit", onEdit, kind = BtnKind.GHOST, small = true)
        }
        Gap(10)
        // A budget of zero or less passes 1, which draws a full amber bar. Example: 3000000 paise
        // spent of 4000000 gives 0.75, a green bar three quarters full.
        ProgressBar(if (budget > 0) s.total.toFloat() / budget else 1f)
        Gap(6)
        // Continuing the example, left is 1000000 paise. A negative left switches the line to the
        // overspend wording, with the amount shown as positive.
        val left = budget - s.total
        Text(
            if (left >= 0) "${Fmt.money(left)} left · ${pct(s.total, budget)}% used" else "Over by ${Fmt.money(-left)}",
            color = if (left >= 0) C.muted else C.red, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        )
        // The projection line appears only when Stats supplies one.
        s.projected?.let { Sub("At this pace about ${Fmt.money(it)} in all", size = 12.5f) }
        // Only categories with their own cap get a row. The rest are skipped by the early return
        // inside the loop.
        s.cats.forEach { c ->
            val cap = c.budget ?: return@forEach
            Gap(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(category(c.id).label, Modifier.weight(1f), color = C.ink, fontSize = 13.5.sp, maxLines = 1)
                Text("${Fmt.money(c.paise)} of ${Fmt.money(cap)}", color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The trip-health score, its word and the notes to act on. */
@Composable
fun HealthCard(h: Health) {
    // Scores of 80 and up are green, 60 to 79 navy, 40 to 59 amber and anything lower red. The
    // same tint colours the circle at low alpha.
    val tint = when {
        h.score >= 80 -> C.green
        h.score >= 60 -> C.navy
        h.score >= 40 -> C.amber
        else -> C.red
    }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(52.dp).clip(CircleShape).background(tint.copy(alpha = .14f)), contentAlignment = Alignment.Center) {
                Text("${h.score}", color = tint, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Display)
            }
            HGap(12)
            Column(Modifier.weight(1f)) {
                Text("TRIP HEALTH", color = C.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
                // Only the first character is upper-cased, and the rest of the word is kept as
                // given.
                Text(h.word.replaceFirstChar { it.uppercase() }, color = C.ink, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, fontFamily = Display)
            }
        }
        h.notes.forEach { n ->
            Gap(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Note level 2 is red, level 1 amber, and any other level navy.
                Box(Modifier.size(8.dp).clip(CircleShape).background(
                    when (n.level) { 2 -> C.red; 1 -> C.amber; else -> C.navy }
                ))
                HGap(10)
                Text(n.text, color = C.ink2, fontSize = 13.5.sp)
            }
        }
    }
}

/** Each traveller's balance, largest first, at most [max] rows. */
@Composable
fun BalanceList(trip: Trip, nets: Map<String, Long>, meId: String, bundle: TripBundle, max: Int) {
    // Removed travellers stay listed while they still have money to settle.
    val rows = trip.participants.filter { it.active || (nets[it.id] ?: 0L) != 0L }
        .sortedByDescending { abs(nets[it.id] ?: 0L) }
    // Rows are sorted by the size of the balance, whatever its sign. So nets of 500, -2000 and 0
    // put the -2000 traveller first.
    Card(padding = 6.dp) {
        // Before any live expense, the card shows a hint instead, even when there are rows.
        if (bundle.live.isEmpty()) {
            Sub("Balances show up with the first expense.", size = 13f, modifier = Modifier.padding(10.dp))
            return@Card
        }
        // Only the first max rows are drawn, with a divider before every row but the first.
        rows.take(max).forEachIndexed { i, p ->
            if (i > 0) Divider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.name, 36.dp)
                HGap(12)
                // A match with meId adds a you mark to the name.
                Text(if (p.id == meId) "${p.name} (you)" else p.name, Modifier.weight(1f), color = C.ink,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A traveller missing from nets shows as zero.
                SignedMoney(nets[p.id] ?: 0L)
            }
        }
        // With 7 rows and max 5, the footer reads and 2 more.
        if (rows.size > max) Sub("and ${rows.size - max} more", size = 12.5f, modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp))
    }
}

/** One expense row: category tile, description and subtitle, a receipt mark, the amount. */
@Composable
fun ExpenseLine(e: Expense, sub: String, tripId: String, onClick: () -> Unit) {
    // The receipt check runs on each recomposition of the row.
    val receipt = Vault.hasReceipt(LocalContext.current, tripId, e.id)
    // Only an empty description falls back to the category label. A description of just spaces is
    // kept.
    val title = e.description.ifEmpty { category(e.category).label }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).press(onClick, label = title).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CatTile(e.category, 46.dp)
        HGap(14)
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = C.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (receipt) {
            Icon(Ic.receipt, "Has a receipt", Modifier.size(16.dp), tint = C.faint)
            HGap(8)
        }
        MoneyText(e.amountPaise)
    }
}

/** How the trip's spend splits by category: a stacked bar and the biggest shares. */
@Composable
fun CategoryBar(st: Stats) {
    // Only categories with spending are drawn. With no total spend, or no positive category,
    // nothing is drawn at all.
    val cats = st.cats.filter { it.paise > 0 }
    if (st.total <= 0 || cats.isEmpty()) return
    Card {
        SectionLabel("Where the money went")
        Row(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(99.dp))) {
            // Each segment's width is proportional to its paise, so 3000 and 1000 paise split the
            // bar 3 to 1. The filter above keeps every weight positive, which Modifier.weight
            // requires.
            cats.forEach { c -> Box(Modifier.weight(c.paise.toFloat()).fillMaxHeight().background(catColor(c.id))) }
        }
        Gap(10)
        // The legend lists the first five categories in st.cats order, while the bar still shows
        // all of them.
        cats.take(5).forEach { c ->
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(catColor(c.id)))
                HGap(8)
                Text(category(c.id).label, Modifier.weight(1f), color = C.ink, fontSize = 13.5.sp, maxLines = 1)
                // Percentages are taken against st.total, not against the sum of the drawn
                // categories.
                Text("${pct(c.paise, st.total)}%", color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ── Trip ────────────────────────────────────────────────────────────────────

/** The trip's cover with its name, dates and phase over a dark fade; [openHint] adds an arrow. */
@Composable
fun TripHero(
    trip: Trip,
    time: TripTime?,
    modifier: Modifier = Modifier,
    height: Dp = 200.dp,
    corner: Dp = 28.dp,
    openHint: Boolean = true,
) {
    Box(modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(corner))) {
        // Without a chosen cover, one is derived from the destination and name.
        Cover(trip.cover ?: autoCover(trip.destination, trip.name), Modifier.fillMaxSize())
        // The fade runs from transparent at the top to a dark colour at the bottom, behind the
        // white text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB30D111C)))))
        Row(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                // Archived wins over the phase. With no TripTime and no archive flag, there is no
                // badge.
                val badge = if (trip.archived) "ARCHIVED" else time?.let { phaseLine(it).uppercase() }
                if (badge != null) {
                    Text(badge, Modifier.clip(RoundedCornerShape(99.dp)).background(C.scrim).padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
                    Gap(8)
                }
                Text(trip.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Display,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, letterSpacing = (-0.4).sp)
                // The date range and a non-blank destination are joined with a dot. If both are
                // missing, the line is not drawn.
                val line = listOfNotNull(dateRange(trip), trip.destination?.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (line.isNotEmpty()) Text(line, color = Color.White.copy(alpha = .88f), fontSize = 13.5.sp, maxLines = 1)
            }
            // The arrow has no content description.
            if (openHint) Icon(Ic.next, null, Modifier.size(22.dp), tint = Color.White)
        }
    }
}

/** One day of a date range: opens on its own day, or on [other]'s when unset; "" means unset. */
@Composable
fun DayPicker(ui: Ui, day: MutableState<String>, other: MutableState<String>) {
    // A blank day counts as unset.
    val iso = day.value.ifBlank { null }
    // A tap opens pickDate on this day, else on the other day, else with null. The picked value is
    // written back, and a null result clears it to the empty string.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.card)
            .border(1.5.dp, C.line, RoundedCornerShape(16.dp))
            .press({ pickDate(ui.context, iso ?: other.value.ifBlank { null }) { day.value = it ?: "" } }, label = "Pick a day")
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.calendar, null, Modifier.size(18.dp), tint = C.muted)
        HGap(8)
        Text(iso?.let { Texts.date(it) } ?: "Pick a day", Modifier.weight(1f),
            color = if (iso == null) C.faint else C.ink, fontSize = 15.sp, maxLines = 1)
        // The clear icon appears only for a set day, and tapping it writes the empty string back.
        if (iso != null) {
            Icon(Ic.close, "Clear date",
                Modifier.size(18.dp).clip(RoundedCornerShape(9.dp)).press({ day.value = "" }, label = "Clear date"),
                tint = C.muted)
        }
    }
}

/** The cover scenes side by side; the selected one is outlined. */
@Composable
fun CoverPicker(selected: String, onPick: (String) -> Unit) {
    // The row scrolls sideways, so any number of COVERS fit at 96 dp each.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        COVERS.forEach { (id, label) ->
            val on = id == selected
            // Selection is by id equality with selected, marked by the outline and the bold navy
            // label.
            Column(Modifier.width(96.dp).clip(RoundedCornerShape(16.dp)).press({ onPick(id) }, label = label),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(14.dp))
                        .then(if (on) Modifier.border(2.5.dp, C.navy, RoundedCornerShape(14.dp)) else Modifier),
                ) {
                    Cover(id, Modifier.fillMaxSize())
                }
                Gap(4)
                Text(label, color = if (on) C.navy else C.muted, fontSize = 12.5.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
            }
        }
    }
}

/** The destination idea pills, inside the caller's FlowRow. */
@Composable
fun FlowRowScope.DestinationChips(dest: MutableState<String>) {
    // Wraps IdeaPills so callers inside a FlowRow can place the pills with one call.
    with(IdeaPills(dest)) { Content() }
}

// ── Kitty and settle-up ─────────────────────────────────────────────────────

/** The "Change" mark on the kitty-holder row. */
@Composable
fun KittyHolderBadge() {
    Text("Change", color = C.navy, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
}

/** The small button that opens the UPI options for paying [to]. */
@Composable
fun RemindBtn(to: String, amount: Long, note: String, busy: Boolean, onClick: () -> Unit) {
    // While busy, the press is disabled and the text reads Opening…. The press label carries the
    // payee, the amount and the note.
    Row(
        Modifier.padding(start = 8.dp).clip(RoundedCornerShape(99.dp)).background(C.navySoft)
            .press(onClick, enabled = !busy, label = "Pay $to ${Fmt.money(amount)} over UPI · $note")
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.bolt, null, Modifier.size(15.dp), tint = C.navy)
        HGap(5)
        Text(if (busy) "Opening…" else "UPI", color = C.navy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Pay [upi] the amount through a UPI app (GPay, PhonePe, Paytm, any other), or copy the id. */
@Composable
fun UpiOptions(upi: String, amount: Long, note: String, onStart: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The id is trimmed, and the part before @ doubles as the payee name, so trip@bank is paid as
    // trip.
    val vpa = upi.trim()
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Upi.apps yields one (label, link, package) triple per button.
        Upi.apps(vpa, vpa.substringBefore('@'), amount, note).forEach { (label, link, pkg) ->
            Btn(label, {
                // startActivity does not wait for the other app, so onDone runs right after the
                // launch is handed off, not after payment.
                onStart()
                // The plain UPI uri, built from the same values, is the fallback that openUpi
                // uses.
                openUpi(ctx, link, pkg, Upi.uri(vpa, vpa.substringBefore('@'), amount, note))
                onDone()
            }, Modifier.fillMaxWidth(), BtnKind.SOFT, small = true)
        }
        // Copying calls neither onStart nor onDone.
        Btn("Copy UPI id", { Files.copy(ctx, "UPI id", Upi.copyText(vpa, amount)) }, Modifier.fillMaxWidth(),
            BtnKind.GHOST, small = true, icon = Ic.copy)
    }
}

/** Opens a UPI link in its app; when that app is missing, any UPI app may take the plain link. */
private fun openUpi(ctx: Context, link: String, pkg: String?, plain: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
    val first = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With a package set, only that app may take the link. A null package lets any handler take
    // it.
    if (pkg != null) first.setPackage(pkg)
    // If the first start throws, for example because no app matches, a chooser over the plain link
    // is tried.
    runCatching { ctx.startActivity(first) }.onFailure {
        // A failure of the chooser start is caught too, and nothing more is tried.
        runCatching {
            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(plain)), "Pay with")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
