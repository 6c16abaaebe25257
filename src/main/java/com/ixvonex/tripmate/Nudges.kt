/*
 * Builds and posts the app's daily trip notifications. schedule arms one repeating alarm aimed at
 * NudgeReceiver, and runOnce calls gather, which scans the user's trips and turns countdowns, day
 * briefs, budget levels, open debts and dated memories into Nudge values ranked by priority. Each
 * Nudge's key sets its notification id, its tap PendingIntent and the Prefs record of what has
 * been said, and gather drops any key already recorded. Keys that embed a date or week can return
 * on that cadence, while keys holding only the trip id are not shown again once recorded.
 */
package com.ixvonex.tripmate

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.tasks.await

/**
 * Daily trip notifications. Everything is read from the local Firestore cache
 * rather than the network, so trips that are not in the cache are simply not
 * seen, and a failed read counts as empty.
 */
object Nudges {

    const val ACTION_DAILY = "com.ixvonex.tripmate.DAILY_NUDGE"
    const val REMINDERS = "reminders"
    const val MONEY = "money"

    /** Most notifications shown in one pass. */
    private const val MOST = 3

    // --- Scheduling ---------------------------------------------------------

    private fun alarmPi(c: Context): PendingIntent {
        // Built the same way on every call, with request code 1, so the PendingIntent that
        // schedule cancels matches the one it armed earlier.
        val i = Intent(c, NudgeReceiver::class.java).setAction(ACTION_DAILY)
        return PendingIntent.getBroadcast(
            c, 1, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** The next occurrence of [hour]:00 in the phone's own zone. */
    private fun nextRun(hour: Int, now: LocalDateTime = LocalDateTime.now()): Long {
        // Out-of-range hours are clamped: 25 becomes 23 and -1 becomes 0.
        val h = hour.coerceIn(0, 23)
        val today = now.toLocalDate().atTime(h, 0)
        // The run must be strictly after now. With hour 8, both 09:30 and exactly 08:00:00 move
        // the run to tomorrow at 08:00, while at 07:59 it stays today.
        val run = if (today.isAfter(now)) today else today.plusDays(1)
        return run.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /** Arms (or disarms) the single daily alarm to match the switches. */
    fun schedule(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = alarmPi(c)
        // Cancelling first means that turning the switch off disarms the alarm, and re-arming
        // after an hour change leaves no second alarm behind.
        runCatching { am.cancel(pi) }
        if (!Prefs.nudges(c)) return

        runCatching {
            // The alarm is inexact, so the system may shift delivery. Any exception from the alarm
            // service is swallowed, and the alarm then stays cancelled.
            am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                nextRun(Prefs.nudgeHour(c)),
                AlarmManager.INTERVAL_DAY,
                pi,
            )
        }
    }

    /** Creates the two notification channels. Idempotent. */
    fun channels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not duplicate it, which is why show can
        // call this before every notification.
        nm.createNotificationChannel(
            NotificationChannel(REMINDERS, "Trip reminders", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "The countdown to a trip, the day's brief and what is next on the plan."
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(MONEY, "Budget and settling up", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "A word when a budget is running out and a reminder of payments still to settle."
            },
        )
    }

    // --- Delivery -----------------------------------------------------------

    /** Tapping a notification takes you to the trip and tab that hold the fact. */
    private fun tapIntent(c: Context, n: Nudge): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Extras are added only for trip-bound nudges, and tab is passed along even when it is
        // null. A nudge without tripId just opens the activity.
        if (n.tripId != null) i.putExtra("tripId", n.tripId).putExtra("tripTab", n.tab)
        // The request code is the key's hash, so notifications with different extras get separate
        // PendingIntents. With a shared code, FLAG_UPDATE_CURRENT would overwrite the earlier
        // one's extras, because extras take no part in matching.
        return PendingIntent.getActivity(
            c, n.key.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun show(c: Context, n: Nudge) {
        channels(c)
        val notification = NotificationCompat.Builder(c, n.channel)
            .setSmallIcon(R.drawable.ic_stat_tripmate)
            .setContentTitle(n.title)
            .setContentText(n.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.text))
            .setContentIntent(tapIntent(c, n))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Using the key's hash as the id means a repeat of the same key replaces its notification
        // rather than stacking a new one. A failed notify is ignored.
        runCatching { NotificationManagerCompat.from(c).notify(n.key.hashCode(), notification) }
    }

    // --- Gathering ----------------------------------------------------------

    private suspend fun cached(tripId: String, trip: Trip): TripBundle {
        val ref = Cloud.tripRef(tripId)
        // Each collection is read on its own, so one failed read leaves only that list empty and
        // the others are unaffected. A document with no data is read from an empty map.
        val expenses = cachedCol(ref, "expenses").map { Read.expense(it.id, it.data ?: emptyMap()) }
        val contribs = cachedCol(ref, "kittyContributions").map {
            Read.contribution(it.id, it.data ?: emptyMap())
        }
        val settlements = cachedCol(ref, "settlements").map {
            Read.settlement(it.id, it.data ?: emptyMap())
        }
        // Contributions and settlements are ordered newest first.
        return TripBundle(
            trip = trip,
            expenses = Read.sortExpenses(expenses),
            contributions = contribs.sortedByDescending { it.createdAt },
            settlements = settlements.sortedByDescending { it.createdAt },
        )
    }

    private suspend fun cachedCol(
        ref: DocumentReference,
        name: String,
    ): List<DocumentSnapshot> = runCatching { ref.collection(name).get(Source.CACHE).await().documents }
        .getOrDefault(emptyList())

    /**
     * Any failure, in reading, parsing or sorting, yields an empty plan, which reads as nothing
     * left to do.
     */
    private suspend fun cachedPlan(tripId: String): List<PlanItem> =
        runCatching {
            Cloud.tripRef(tripId).collection("itinerary").get(Source.CACHE).await().documents
                .map { Read.plan(it.id, it.data ?: emptyMap()) }
                .let(Read::sortPlan)
        }.getOrDefault(emptyList())

    /**
     * The nudges that are true right now, most important first, already
     * filtered to the ones not yet shown.
     */
    suspend fun gather(c: Context, uid: String, today: LocalDate = LocalDate.now()): List<Nudge> {
        val kinds = Prefs.nudgeKinds(c)
        // Trips come from the query on memberUids containing uid. If the query fails, the loop
        // simply sees no trips.
        val all = runCatching {
            Cloud.db.collection("trips").whereArrayContains("memberUids", uid)
                .get(Source.CACHE).await()
                .documents.map { Read.trip(it.id, it.data ?: emptyMap()) }
        }.getOrDefault(emptyList())
        // A missing field, a value that is not a list or a failed read all give an empty set, and
        // entries that are not strings are dropped.
        val hidden = runCatching {
            val list = Cloud.db.collection("users").document(uid).get(Source.CACHE).await()
                .get("hiddenTrips") as? List<*>
            list?.filterIsInstance<String>()?.toSet() ?: emptySet()
        }.getOrDefault(emptySet())

        // Priorities are 0 for over budget, 1 for countdown and settle-up, 2 for the day brief and
        // the 80% budget, and 3 for a memory. sortedBy is stable, so equal priorities keep trip
        // order.
        val out = mutableListOf<Pair<Int, Nudge>>() // int = priority, lower first

        for (trip in all) {
            // A trip is skipped entirely if it is hidden or if meId gives null for uid. The settle
            // step needs that id later in the loop.
            if (trip.id in hidden || trip.meId(uid) == null) continue
            val tt = tripTime(trip, today)
            // Archived trips are skipped unless they are already over.
            if (trip.archived && tt.phase != Phase.DONE) continue

            val tripName = trip.name

            // --- Countdown band: 7 and 3 and 1 days out ------------------
            if ("countdown" in kinds &&
                tt.phase == Phase.UPCOMING && tt.daysToGo in listOf(1, 3, 7)
            ) {
                // The plan is read only at 3 days and 1 day out. At 7 days openPlans is 0, so the
                // plan sentence is left out.
                val plan = if (tt.daysToGo <= 3) cachedPlan(trip.id) else emptyList()
                val openPlans = plan.count { !it.done }
                // Putting the day count in the key makes each of the three milestones its own
                // notification.
                val key = "countdown:${trip.id}:${tt.daysToGo}"
                val title = if (tt.daysToGo == 1) "$tripName starts tomorrow"
                else "$tripName starts in ${tt.daysToGo} days"
                // For example, 3 days out with 2 open items and no budget gives the range sentence
                // (when dateRange returns one), then "2 things still on the plan.", then the
                // set-a-budget prompt.
                val text = listOfNotNull(
                    dateRange(trip, today)?.let { "Your trip runs $it." },
                    if (openPlans > 0) "$openPlans thing${if (openPlans == 1) "" else "s"} still on the plan." else null,
                    trip.budgetPaise?.let { "Budget ${Fmt.money(it)}." }
                        ?: "Set a budget so you can see how you are doing.",
                ).joinToString(" ")
                out += 1 to Nudge(key, REMINDERS, title, text, trip.id)
            }

            // --- From here on: live trips, and the sixty days after one --
            val justEnded = tt.end != null && tt.phase == Phase.DONE &&
                ChronoUnit.DAYS.between(tt.end, today).let { it in 1..60 }
            // A trip that ended 1 to 60 days ago counts, but one ending today gives 0 and does
            // not. Undated trips count only if they have a budget. Upcoming trips stop here, so
            // they get no money nudges.
            val recently = (tt.phase == Phase.ACTIVE) || justEnded ||
                (tt.phase == Phase.UNDATED && trip.budgetPaise != null)
            if (!recently) continue

            val local = cached(trip.id, trip)
            // A trip with no expenses carries on only while it is active, so ended or undated
            // trips without spending get no budget or settle nudges.
            if (local.expenses.isEmpty() && tt.phase != Phase.ACTIVE) continue
            val s = stats(local, today)

            // --- Day brief: once a day while a trip is live ---------------
            if ("brief" in kinds && tt.phase == Phase.ACTIVE) {
                // The dates are compared as ISO strings, so dateISO must use the yyyy-MM-dd form
                // that LocalDate.toString gives.
                val yesterday = today.minusDays(1).toString()
                val spentYesterday = local.live.filter { it.dateISO == yesterday }
                    .sumOf { it.amountPaise }
                val plan = cachedPlan(trip.id)
                // The start of the day is passed, and the item is added to the brief only if its
                // date is today.
                val next = nextPlanItem(plan, today, LocalTime.MIN)
                val brief = buildList {
                    if (spentYesterday > 0) add("${Fmt.money(spentYesterday)} spent yesterday")
                    add("${Fmt.money(s.total)} so far")
                    s.budget?.let { add("${pct(s.total, it)}% of the budget") }
                    if (next != null && next.dateISO == today.toString()) {
                        add(
                            "Next: ${next.title}" +
                                (next.time?.let { " at ${prettyClock(it)}" } ?: ""),
                        )
                    }
                }
                // The date in the key lets the brief come back on each day of the trip.
                out += 2 to Nudge(
                    key = "brief:${trip.id}:$today",
                    channel = REMINDERS,
                    title = "Day ${tt.dayNo} of $tripName",
                    text = brief.joinToString(" · "),
                    tripId = trip.id,
                )
            }

            // --- Budget: over, or 80% of the way in, once ----------------
            val budget = s.budget
            // A zero budget is excluded, and ended trips get no budget nudge.
            if ("budget" in kinds && budget != null && budget > 0 && tt.phase != Phase.DONE) {
                // The over-budget check wins. With a budget of 10000, a total of 10001 gives the
                // over nudge at priority 0, a total from 8000 to 10000 gives the 80% nudge (for
                // example 8500 ≥ 8000.0), and below 8000 gives nothing. Neither key holds a date.
                if (s.total > budget) {
                    out += 0 to Nudge(
                        key = "over:${trip.id}",
                        channel = MONEY,
                        title = "$tripName is over budget",
                        text = "${Fmt.money(s.total)} spent against a budget of ${Fmt.money(budget)} — " +
                            "${Fmt.money(s.total - budget)} over.",
                        tripId = trip.id,
                        tab = "expenses",
                    )
                } else if (s.total >= budget * 0.8) {
                    out += 2 to Nudge(
                        key = "budget80:${trip.id}",
                        channel = MONEY,
                        title = "$tripName: ${pct(s.total, budget)}% of the budget used",
                        text = "${Fmt.money(budget - s.total)} left" +
                            (s.projected?.let { ". At this pace the trip comes to ${Fmt.money(it)}." } ?: "."),
                        tripId = trip.id,
                        tab = "expenses",
                    )
                }
            }

            // --- The loop left open: once a week, quietly ----------------
            if ("settle" in kinds && tt.phase == Phase.DONE) {
                val me = trip.meId(uid)
                // Only debts in which me is the payer or the payee are kept, and an empty result
                // gives no nudge.
                val owed = local.simplified().filter { it.from == me || it.to == me }
                if (owed.isNotEmpty()) {
                    val iOwe = owed.filter { it.from == me }.sumOf { it.amountPaise }
                    val owedMe = owed.filter { it.to == me }.sumOf { it.amountPaise }
                    // The key holds the Monday of the current ISO week, so every day of a week
                    // maps to the same key. A Wednesday, for instance, maps to the Monday two days
                    // earlier, which lets the reminder recur weekly.
                    out += 1 to Nudge(
                        key = "settle:${trip.id}:${today.with(DayOfWeek.MONDAY)}",
                        channel = MONEY,
                        title = "$tripName is still to settle",
                        text = when {
                            // If both sums are positive, both are named. Otherwise owing takes
                            // precedence, and the last branch covers being owed only.
                            iOwe > 0 && owedMe > 0 ->
                                "You owe ${Fmt.money(iOwe)} and are owed ${Fmt.money(owedMe)}."
                            iOwe > 0 -> "You owe ${Fmt.money(iOwe)}. Pay over UPI from the Settle up screen."
                            else -> "You are owed ${Fmt.money(owedMe)}."
                        },
                        tripId = trip.id,
                        tab = "overview",
                    )
                }
            }
        }

        // --- On this day: one sentence from the Vault ----------------------
        if ("memory" in kinds) {
            // At most one memory nudge is produced, taken from the first trip, in query order,
            // that has a match.
            onThisDay(c, all.filter { it.id !in hidden && it.meId(uid) != null }.map { it.id }, today)?.let { out += 3 to it }
        }

        // Already-said keys are dropped here, before runOnce takes the first three. Lower-priority
        // nudges therefore move up once the top ones are recorded.
        return out.filter { !Prefs.said(c, it.second.key) }
            .sortedBy { it.first }
            .map { it.second }
    }

    /** A memory dated this day in an earlier year, read from the Vault. */
    private fun onThisDay(c: Context, ids: List<String>, today: LocalDate): Nudge? {
        for (id in ids) {
            // The match is the first memory whose date parses and shares month and day with today
            // in an earlier year. Memories with unparseable dates are passed over.
            val memory = Vault.peek(c, id).memories.firstOrNull {
                val d = runCatching { LocalDate.parse(it.dateISO) }.getOrNull() ?: return@firstOrNull false
                d.month == today.month && d.dayOfMonth == today.dayOfMonth && d.year < today.year
            } ?: continue
            // This parse cannot fail, because the match above already parsed the same string. A
            // memory from three years back gives "3 years ago", and one from a year back gives "1
            // year ago".
            val years = today.year - LocalDate.parse(memory.dateISO).year
            // The text is the first non-blank of title and text, cut to 120 characters. If both
            // are blank, it is a photo count such as "0 photos" or "1 photo".
            return Nudge(
                key = "onthisday:$id:$today",
                channel = REMINDERS,
                title = "On this day, $years year${if (years == 1) "" else "s"} ago",
                text = listOf(memory.title, memory.text).firstOrNull { !it.isNullOrBlank() }
                    ?.take(120)
                    ?: "${memory.photos.size} photo${if (memory.photos.size != 1) "s" else ""} from your trip.",
                tripId = id,
                tab = "overview",
            )
        }
        return null
    }

    /** 18:05 as 6:05 pm; an unparseable time comes back as given. */
    private fun prettyClock(hhmm: String): String =
        runCatching {
            val t = LocalTime.parse(hhmm)
            // Hours 0 and 12 both show as 12, so 00:30 becomes 12:30 am and 12:15 becomes 12:15
            // pm.
            val h = if (t.hour % 12 == 0) 12 else t.hour % 12
            "$h:%02d %s".format(t.minute, if (t.hour < 12) "am" else "pm")
        }.getOrDefault(hhmm)

    /**
     * One pass: shows at most [MOST] notifications and records each as said,
     * so a fact is voiced once, not once per day it stays true.
     */
    suspend fun runOnce(c: Context) {
        // Three checks run in order: the app switch, the system notification setting and a
        // signed-in user. If any of them fails, nothing is shown.
        if (!Prefs.nudges(c)) return
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return
        val uid = Cloud.uid ?: return

        for (n in gather(c, uid).take(MOST)) {
            show(c, n)
            // Only shown nudges are marked as said, so those cut by the limit can appear on a
            // later pass.
            Prefs.setSaid(c, n.key)
        }
    }
}
