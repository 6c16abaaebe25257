package com.ixvonex.tripmate

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * TripMate Insights: pure functions with no Android / state dependencies.
 *
 *  • tripTime()      – derived trip phase + day counters
 *  • featuredTrip()  – the one trip to feature, by priority
 *  • stats()         – totals across the LIVE ledger only
 *  • health()        – the 0..100 trip-health score + advice
 *  • pct()           – whole-percent helper
 */

// ─── trip phase ──────────────────────────────────────────────────────────────
/** Returns the derived state of a trip relative to "today". */
fun tripTime(t: Trip, today: LocalDate = LocalDate.now()): TripTime {
    val start = t.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val end = t.endDate?.let {
        val e = runCatching { LocalDate.parse(it) }.getOrNull()
        // An end before the start is clamped to the start, so the day count is never below 1. A
        // missing or unparsable end falls back to the start, which makes it a one-day trip.
        if (e != null && start != null && e.isBefore(start)) start else e
    } ?: start

    if (start == null || end == null) {
        // No dates at all — undated unless manually archived.
        val phase = if (t.archived) Phase.DONE else Phase.UNDATED
        return TripTime(phase, start, end, 0, 0, 0)
    }

    // Inclusive day count.
    val days = (ChronoUnit.DAYS.between(start, end) + 1).toInt()
    return when {
        !t.archived && today.isBefore(start) -> TripTime(
            Phase.UPCOMING, start, end, days, 0,
            ChronoUnit.DAYS.between(today, start).toInt(),
        )
        // Past the last day, or the user manually marked it archived → Done.
        today.isAfter(end) || t.archived -> TripTime(Phase.DONE, start, end, days, days, 0)
        else -> TripTime(
            Phase.ACTIVE, start, end, days,
            (ChronoUnit.DAYS.between(start, today) + 1).toInt(), 0,
        )
    }
}

// ─── featured trip ───────────────────────────────────────────────────────────
/** Choose the one trip to feature, by priority:
 *  an active trip (earliest start first); else the earliest upcoming; else an
 *  undated trip; else the first live trip. Archived trips are skipped unless
 *  there is nothing else. */
fun featuredTrip(trips: List<Trip>, today: LocalDate = LocalDate.now()): Trip? {
    val live = trips.filter { !it.archived }
    val active = live.filter { tripTime(it, today).phase == Phase.ACTIVE }
        .minByOrNull { it.startDate ?: "" }
    if (active != null) return active
    val upcoming = live.filter { tripTime(it, today).phase == Phase.UPCOMING }
        .minByOrNull { it.startDate ?: "" }
    if (upcoming != null) return upcoming
    // An undated trip beats the bare first entry — the empty state should
    // point at planning the open trip.
    live.firstOrNull { tripTime(it, today).phase == Phase.UNDATED }?.let { return it }
    // The last fallback returns an archived trip only when every trip is archived. It returns null
    // for an empty list.
    return live.firstOrNull() ?: trips.firstOrNull()
}

// ─── stats ───────────────────────────────────────────────────────────────────
/** Totals computed across the LIVE ledger only. @param b  the trip bundle. */
fun stats(b: TripBundle, today: LocalDate = LocalDate.now()): Stats {
    val live = b.live
    val total = live.sumOf { it.amountPaise }

    // Daily buckets, keyed by ISO date — ascending (lexicographic == chronological).
    val daily = live.groupBy { it.dateISO }
        .mapValues { (_, items) -> items.sumOf { it.amountPaise } }
        .toSortedMap()
        .toList()

    // Trip length in days: active → day counter, done → full span (or the
    // number of spend-days if unknown), upcoming → 1, undated → spend-days.
    val tt = tripTime(b.trip, today)
    val days = when (tt.phase) {
        Phase.ACTIVE -> tt.dayNo
        Phase.DONE -> if (tt.days > 0) tt.days else daily.size
        Phase.UPCOMING -> 1
        Phase.UNDATED -> daily.size
    }.coerceAtLeast(1)
    val perDay = rupees(total.toDouble() / days)

    // Category breakdown, broken out against an optional per-category budget.
    val byCat = HashMap<String, Long>().apply {
        // Summed per category id. Ids not in CATEGORIES are dropped by the map below.
        for (e in live) put(e.category, (get(e.category) ?: 0L) + e.amountPaise)
    }
    val cats = CATEGORIES.map { c ->
        CatSpend(c.id, byCat[c.id] ?: 0L, b.trip.categoryBudgets[c.id])
    }.filter { it.paise > 0L || it.budget != null }.sortedByDescending { it.paise }

    // Projected total: only meaningful while active (extrapolate the trip so far).
    val projected = if (tt.phase == Phase.ACTIVE && tt.days > 0) {
        // Straight-line extrapolation. Example: ₹3 000 spent by day 2 of a 5-day trip gives 300
        // 000 / 2 × 5 = 750 000 paise (₹7 500), rounded to a whole rupee. dayNo is at least 1
        // while active, so this never divides by zero.
        rupees(total.toDouble() / tt.dayNo * tt.days)
    } else null

    val kittyIn = b.contributions.sumOf { it.amountPaise }
    val kittyOut = live.filter { it.fromKitty }.sumOf { it.amountPaise }
    return Stats(
        total = total,
        count = live.size,
        byDay = daily,
        today = daily.firstOrNull { it.first == today.toString() }?.second ?: 0L,
        dailyAverage = perDay,
        perTraveller = rupees(total.toDouble() / b.trip.active.size.coerceAtLeast(1)),
        largest = live.maxByOrNull { it.amountPaise },
        cats = cats,
        projected = projected,
        budget = b.trip.budgetPaise,
        kittyLeft = if (b.trip.kittyEnabled) kittyIn - kittyOut else null,
    )
}

/** JS Math.round(value/100)*100: rounds to the nearest whole rupee, in paise. */
private fun rupees(v: Double): Long = Money.jsRound(v / 100) * 100

// ─── trip health score ───────────────────────────────────────────────────────
/** A 0..100 health score across three dimensions, plus the advice to act on it. */
fun health(b: TripBundle, s: Stats = stats(b), today: LocalDate = LocalDate.now()): Health {
    val notes = ArrayList<Note>()

    // Budget adherence — up to 40.
    val settle = b.simplified()
    val tt = tripTime(b.trip, today)
    val budget = s.budget
    val budgetPts = when {
        budget == null -> 24  // no budget set is neutral, just a nudge line
        // The budget tiers are checked in order, so an overspend gives 5 points even when the
        // projection is also over.
        s.total > budget -> {
            notes += Note(2, "Over budget by " + Fmt.money(s.total - budget)); 5
        }
        s.projected != null && s.projected > budget -> {
            notes += Note(1, "At this pace the trip costs " + Fmt.money(s.projected) + " — over budget"); 22
        }
        // 90% threshold. Example: a budget of 10 000 paise trips this at 9 000.
        s.total >= budget * 0.9 -> {
            notes += Note(1, "${pct(s.total, budget)}% of the budget is used"); 28
        }
        else -> 40
    }

    // Per-category caps can drag budget points down.
    var catPenalty = 0
    for (c in s.cats) {
        val cb = c.budget ?: continue
        val label = category(c.id).label
        if (c.paise > cb) {
            // Each category over its cap costs 10 points. The floor below keeps budgetScore from
            // going negative.
            catPenalty += 10
            notes += Note(2, "$label is " + Fmt.money(c.paise - cb) + " over its budget")
        } else if (c.paise >= cb * 0.8) {
            notes += Note(1, "$label budget is ${pct(c.paise, cb)}% used")
        }
    }
    val budgetScore = (budgetPts - catPenalty).coerceAtLeast(0)

    // Completeness — up to 30: dated, destination set, budget set.
    var completeness = 0
    if (tt.phase != Phase.UNDATED) completeness += 12
    if (!b.trip.destination.isNullOrBlank()) completeness += 8
    if (budget != null) completeness += 10
    if (budget == null && tt.phase != Phase.DONE) {
        notes += Note(0, "Set a budget to see how you are doing")
    }

    // Settled up — up to 30 (four points lost per outstanding payment, at least 6 kept).
    val settled = if (settle.isEmpty()) 30 else (30 - settle.size * 4).coerceAtLeast(6)
    if (settle.isNotEmpty()) {
        notes += Note(
            if (tt.phase == Phase.DONE) 2 else 0,
            "${settle.size} payment" + (if (settle.size == 1) "" else "s") + " to settle up",
        )
    }

    val score = (budgetScore + completeness + settled).coerceIn(0, 100)
    val verdict = when {
        score >= 80 -> "great"
        score >= 60 -> "good"
        score >= 40 -> "fair"
        else -> "needs attention"
    }
    // At most four notes are shown, the highest level first. sortedByDescending is stable, so
    // notes of equal level keep the order they were added in.
    return Health(score, verdict, notes.sortedByDescending { it.level }.take(4), settle.size)
}

// ─── fuel economy ────────────────────────────────────────────────────────────
/** Mileage + fuel split from the live ledger's fuel expenses.
 *  Mileage is only computed where readings allow it. */
fun fuelStats(b: TripBundle): FuelStats {
    val fills = b.live.filter { it.category == "fuel" }
        .sortedWith(compareByDescending<Expense> { it.dateISO }.thenByDescending { it.createdAt })
    val withLitres = fills.filter { it.fuel?.litresMl != null }
    val litresMl = withLitres.sumOf { it.fuel!!.litresMl!! }
    // Only average over fills with a litre count, so partial-info fills can't bias it.
    val avgPricePaise = if (litresMl > 0) {
        // This is paise per litre. Example: 250 000 paise over 25 000 ml → 250 000 × 1000 / 25 000
        // = 10 000 paise (₹100) per litre.
        Money.jsRound(withLitres.sumOf { it.amountPaise } * 1000.0 / litresMl)
    } else null
    val withOdo = fills.filter { it.fuel?.odometerKm != null }.sortedBy { it.fuel!!.odometerKm!! }
    var distanceKm: Long? = null
    var kmPerLitre: Double? = null
    var costPerKmP: Long? = null
    // A distance needs at least two odometer readings. With one, or with readings that don't
    // increase, distance, km/L and cost/km all stay null.
    if (withOdo.size >= 2) {
        val dist = withOdo.last().fuel!!.odometerKm!! - withOdo.first().fuel!!.odometerKm!!
        if (dist > 0) {
            distanceKm = dist
            // km/L is only exact when EVERY fill before the last carried litres —
            // a partial fill would credit its distance to a volume it didn't add.
            val fuelBeforeLast = withOdo.dropLast(1)
            val litresBeforeLast = fuelBeforeLast.sumOf { it.fuel?.litresMl ?: 0L }
            if (litresBeforeLast > 0 && fuelBeforeLast.all { it.fuel?.litresMl != null })
                // Average km/L: the distance runs from the lowest to the highest odometer reading,
                // and the last fill's litres are left out because they are burned after that
                // reading. Example: 10 000 km and 10 400 km, first fill 25 000 ml → 400 / 25.0 =
                // 16 km/L.
                kmPerLitre = dist / (litresBeforeLast / 1000.0)
            val spentBeforeLast = fuelBeforeLast.sumOf { it.amountPaise }
            // Cost per km uses only the spend before the last fill, for the same reason. Example:
            // ₹2 500 (250 000 paise) over 400 km → 625 paise/km.
            costPerKmP = Money.jsRound(spentBeforeLast.toDouble() / dist)
        }
    }
    return FuelStats(fills, fills.sumOf { it.amountPaise }, litresMl, avgPricePaise,
        distanceKm, kmPerLitre, costPerKmP)
}

// ─── next plan item ──────────────────────────────────────────────────────────
/** The next item the group should do, today-first: timed items from "now",
 *  then untimed items, then any of today's open items, then the first open
 *  item on a later date. */
fun nextPlanItem(
    plan: List<PlanItem>,
    today: LocalDate = LocalDate.now(),
    now: LocalTime = LocalTime.now(),
): PlanItem? {
    val todayStr = today.toString()
    val todays = plan.filter { it.dateISO == todayStr && !it.done }
    // A time that won't parse counts as not upcoming rather than throwing. Such an item can still
    // be picked by the fallback two lines down.
    todays.firstOrNull { it.time != null && runCatching { LocalTime.parse(it.time).compareTo(now) >= 0 }.getOrDefault(false) }
        ?.let { return it }
    todays.firstOrNull { it.time == null }?.let { return it }
    todays.firstOrNull()?.let { return it }
    // This compares ISO date strings, so ">" means a later date. It returns the first match in
    // list order, not necessarily the earliest date.
    return plan.firstOrNull { it.dateISO > todayStr && !it.done }
}

// ─── small helpers ───────────────────────────────────────────────────────────
/** JS Math.round(part/whole*100); 0 when whole ≤ 0. */
fun pct(part: Long, whole: Long): Long =
    if (whole <= 0) 0L else Money.jsRound(part.toDouble() / whole * 100)

/** Human status line for the trip screens. */
fun phaseLine(t: TripTime): String = when (t.phase) {
    Phase.ACTIVE -> "Day " + t.dayNo + " of " + t.days
    Phase.DONE -> "Finished"
    Phase.UPCOMING -> if (t.daysToGo == 1) "Starts tomorrow" else "Starts in " + t.daysToGo + " days"
    Phase.UNDATED -> "No dates yet"
}

/** Short trip date span honoring the Date-style preference. Dates are stored
 *  ISO, so this is pure formatting — never affects data or exports. */
fun dateRange(t: Trip, today: LocalDate = LocalDate.now()): String? {
    val s = t.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
    // An unparsable or missing end shows as a single day.
    val e = t.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: s
    // Show the year for trips outside this year, so "Oct" of next year is clear.
    val yr = if (s.year != today.year) " " + s.year else ""
    if (Texts.style == "num") {
        val fmt = DateTimeFormatter.ofPattern("dd/MM", java.util.Locale.ENGLISH)
        // The year comes from the start date only, and it goes after the whole span.
        return if (s == e) s.format(fmt) + yr else s.format(fmt) + " – " + e.format(fmt) + yr
    }
    val fmt = DateTimeFormatter.ofPattern(if (Texts.style == "mdy") "MMM d" else "d MMM",
        java.util.Locale.ENGLISH)
    return when {
        s == e -> s.format(fmt) + yr
        s.month == e.month && s.year == e.year ->
            if (Texts.style == "mdy") s.format(fmt) + " – " + e.dayOfMonth + yr
            else s.dayOfMonth.toString() + " – " + e.format(fmt) + yr
        else -> s.format(fmt) + " – " + e.format(fmt) + yr
    }
}

// ─── trip replay ─────────────────────────────────────────────────────────────

/** Walk the trip day-by-day for the finished trip's retrospective. Dated trips
 *  (up to 120 days) get contiguous day numbers from start; other trips fall
 *  back to the dates that have spends or plan items, in order. */
fun replayDays(
    b: TripBundle,
    plan: List<PlanItem> = emptyList(),
    photosOn: (String) -> Int = { 0 },
): List<ReplayDay> {
    val byDate = b.live.groupBy { it.dateISO }
    val planByDate = plan.groupBy { it.dateISO }
    val tt = tripTime(b.trip)
    val start = tt.start
    val days = tt.days
    // Dated trips get contiguous numbered days even on ledger-blank days;
    // the rest fall back to the spend- and plan-days present, in order.
    val dates: List<String> = if (start != null && tt.end != null && days in 1..120) {
        (0 until days).map { start.plusDays(it.toLong()).toString() }
    } else {
        (byDate.keys + planByDate.keys).sorted()
    }
    return dates.mapIndexed { i, d ->
        val items = (byDate[d] ?: emptyList()).sortedByDescending { it.amountPaise }
        ReplayDay(d, i + 1, items.sumOf { it.amountPaise }, items,
            planByDate[d] ?: emptyList(), photosOn(d))
    }
}

// ─── cover ───────────────────────────────────────────────────────────────────

/** Pick the cover illustration that best fits a trip from its destination/name. */
fun autoCover(destination: String?, name: String): String {
    val s = ((destination ?: "") + " " + name).lowercase()
    fun any(vararg ws: String) = ws.any { s.contains(it) }
    // The first matching group wins, so "Kerala beach" gives "beach". Substring matching means,
    // for example, "sea" also matches "season".
    return when {
        any("beach", "goa", "gokarna", "kovalam", "varkala", "pondi", "puducherry",
            "andaman", "diu", "coast", "sea", "island") -> "beach"
        any("munnar", "ooty", "coorg", "kodai", "manali", "shimla", "darjeeling",
            "hill", "mountain", "trek", "wayanad", "chikmagalur", "himalaya",
            "kashmir", "ladakh", "sikkim") -> "hills"
        any("temple", "hampi", "tirupati", "madurai", "varanasi", "kashi", "rameshwaram",
            "mysuru", "mysore", "puri", "shirdi", "dharmasthala", "udupi", "pilgrim", "yatra") -> "temple"
        any("bengaluru", "bangalore", "mumbai", "delhi", "chennai", "hyderabad",
            "kolkata", "pune", "city", "singapore", "dubai", "london") -> "city"
        any("kerala", "backwater", "alleppey", "alappuzha", "kumarakom", "lake", "river") -> "lake"
        else -> "road"
    }
}
