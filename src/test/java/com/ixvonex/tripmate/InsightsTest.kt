/*
 * Unit-tests the pure trip rules with small hand-built fixtures. trip makes a trip with two active
 * travellers and one inactive; ex makes an expense paid by "a" and split in halves between "a" and
 * "b"; bundle wraps them with an optional kitty contribution. Each test feeds these to one rule
 * and compares whole result values, so the positional arguments of TripTime, Health, FuelStats and
 * ReplayDay must keep their order.
 */
package com.ixvonex.tripmate

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The trip rules in Insights.kt: phases, the featured trip, totals, health, fuel, replay and wording. */
class InsightsTest {
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * The id doubles as the name, and the flag decides whether the participant counts as an active
     * traveller.
     */
    private fun p(id: String, active: Boolean = true) = Participant(id, id, null, null, active, "u", 0)
    private fun trip(start: String? = "2026-03-10", end: String? = "2026-03-14", archived: Boolean = false,
                     budget: Long? = null, kitty: Boolean = false, cats: Map<String, Long> = emptyMap(),
                     dest: String? = null, id: String = "t") =
        Trip(id, id, start, end, "u", listOf("u"), listOf(p("a"), p("b"), p("c", false)), kitty, null,
            archived, 0, dest, budget, cats)
    private fun ex(amt: Long, date: String, cat: String = "food", kitty: Boolean = false, deleted: Boolean = false,
                   fuel: FuelInfo? = null, at: Long = 0) =
        Expense("e$amt$date$at", "x", cat, date, amt, kitty, if (kitty) emptyList() else listOf(Payer("a", amt)),
            "equal", listOf(Split("a", amt / 2), Split("b", amt - amt / 2)), "u", at, null, null, deleted, null, fuel)
    private fun bundle(t: Trip, vararg e: Expense, kittyIn: Long = 0) = TripBundle(t, e.toList(),
        if (kittyIn > 0) listOf(Contribution("c1", "a", kittyIn, "2026-03-10", "u", 0)) else emptyList(), emptyList())

    @Test fun tripTimeGivesPhaseDayNumbersAndLine() {
        val t = trip(); val s = d("2026-03-10"); val e = d("2026-03-14")
        // Three days before a five-day trip: day number 0, three days to go.
        assertEquals(TripTime(Phase.UPCOMING, s, e, 5, 0, 3), tripTime(t, d("2026-03-07")))
        assertEquals(TripTime(Phase.ACTIVE, s, e, 5, 1, 0), tripTime(t, s))
        assertEquals(TripTime(Phase.ACTIVE, s, e, 5, 5, 0), tripTime(t, e))
        // After the end, the day number stays at the last day.
        assertEquals(TripTime(Phase.DONE, s, e, 5, 5, 0), tripTime(t, d("2026-03-15")))
        // Archiving makes a trip done even in the middle of its dates.
        assertEquals(Phase.DONE, tripTime(trip(archived = true), d("2026-03-12")).phase)
        assertEquals(1, tripTime(trip(end = "2026-03-01"), s).days)   // end before start is clamped
        // A trip with only a start date lasts one day.
        assertEquals(1, tripTime(trip(end = null), s).days)
        assertEquals(TripTime(Phase.UNDATED, null, null, 0, 0, 0), tripTime(trip(null, null), s))
        assertEquals(Phase.DONE, tripTime(trip(null, null, archived = true), s).phase)
        assertEquals("Starts in 3 days", phaseLine(tripTime(t, d("2026-03-07"))))
        assertEquals("Starts tomorrow", phaseLine(tripTime(t, d("2026-03-09"))))
        assertEquals("Day 3 of 5", phaseLine(tripTime(t, d("2026-03-12"))))
        assertEquals("Finished", phaseLine(tripTime(t, d("2026-04-01"))))
        assertEquals("No dates yet", phaseLine(tripTime(trip(null, null), s)))
    }

    @Test fun featuredTripFollowsPriority() {
        val today = d("2026-03-12")
        val done = trip("2026-01-01", "2026-01-03", id = "done")
        val upLate = trip("2026-05-01", "2026-05-03", id = "upLate")
        val upSoon = trip("2026-04-01", "2026-04-03", id = "upSoon")
        val undated = trip(null, null, id = "undated")
        val act2 = trip("2026-03-11", "2026-03-20", id = "act2")
        val act1 = trip("2026-03-09", "2026-03-20", id = "act1")
        val arch = trip("2026-03-09", "2026-03-20", archived = true, id = "arch")
        // An active trip beats upcoming, undated and done ones, and among active trips the earlier
        // start wins.
        assertEquals("act1", featuredTrip(listOf(arch, done, upSoon, undated, act2, act1), today)?.id)
        // Among upcoming trips the soonest wins; after these, an undated trip beats a finished
        // one, and an archived trip is picked only when nothing else is left.
        assertEquals("upSoon", featuredTrip(listOf(done, upLate, undated, upSoon), today)?.id)
        assertEquals("undated", featuredTrip(listOf(done, undated), today)?.id)
        assertEquals("done", featuredTrip(listOf(arch, done), today)?.id)
        assertEquals("arch", featuredTrip(listOf(arch), today)?.id)
        assertNull(featuredTrip(emptyList(), today))
    }

    @Test fun statsTotalLiveLedger() {
        val big = ex(100000, "2026-03-11", "stay")
        val b = bundle(trip(kitty = true, budget = 300000, cats = mapOf("food" to 40000, "travel" to 5000)),
            ex(20000, "2026-03-10"), big, ex(30000, "2026-03-12", kitty = true),
            ex(999999, "2026-03-12", "fuel", deleted = true), kittyIn = 60000)
        val s = stats(b, d("2026-03-12"))   // day 3 of 5
        // The deleted fuel expense is left out: 20000 + 100000 + 30000 = 150000 over three
        // expenses.
        assertEquals(150000L, s.total); assertEquals(3, s.count)
        assertEquals(listOf("2026-03-10" to 20000L, "2026-03-11" to 100000L, "2026-03-12" to 30000L), s.byDay)
        // Today's spend is that day's kitty-paid 30000, and the average is 150000 over three days
        // so far, 50000.
        assertEquals(30000L to 50000L, s.today to s.dailyAverage)
        assertEquals(75000L, s.perTraveller)   // two active travellers
        assertEquals(big, s.largest)
        // Categories are listed by spend, largest first. A budgeted category with no spend still
        // appears with 0, and an unbudgeted one has a null cap.
        assertEquals(listOf(CatSpend("stay", 100000, null), CatSpend("food", 50000, 40000), CatSpend("travel", 0, 5000)), s.cats)
        // The projection is 50000 a day over five days. The kitty has 60000 paid in minus the
        // 30000 it paid out.
        assertEquals(250000L to 30000L, s.projected to s.kittyLeft)
        assertNull(stats(b.copy(trip = b.trip.copy(kittyEnabled = false)), d("2026-03-12")).kittyLeft)
        // Days divided by: full span when done, one when upcoming, spend-days when undated.
        stats(b, d("2026-03-20")).let { assertEquals(30000L, it.dailyAverage); assertNull(it.projected); assertEquals(0L, it.today) }
        assertEquals(150000L, stats(b, d("2026-03-01")).dailyAverage)
        assertEquals(50000L, stats(b.copy(trip = trip(null, null)), d("2026-03-12")).dailyAverage)
        // 100000 over a three-day span is 33333 paise, which comes back as 33300, a whole number
        // of rupees.
        assertEquals(33300L, stats(bundle(trip(end = "2026-03-12"), ex(100000, "2026-03-10")), d("2026-03-20")).dailyAverage)
    }

    @Test fun healthScoresBudgetPaceCompletenessAndSettling() {
        fun h(b: TripBundle, today: String) = health(b, stats(b, d(today)), d(today))
        // Over budget on a finished trip, one payment open: 5 + 30 + 26.
        val over = h(bundle(trip(budget = 100000, dest = "Goa"), ex(150000, "2026-03-10")), "2026-03-20")
        // Fields: score, label, notes each with a level, and the number of open payments. The
        // labels seen are 54 fair, 61 to 78 good and 100 great.
        assertEquals(Health(61, "good", listOf(Note(2, "Over budget by ₹500"), Note(2, "1 payment to settle up")), 1), over)
        // On pace to overspend while active (day 2 of 5), no destination: 22 + 22 + 26.
        val pace = h(bundle(trip(budget = 200000), ex(100000, "2026-03-10")), "2026-03-11")
        assertEquals(70, pace.score)
        assertEquals(listOf(Note(1, "At this pace the trip costs ₹2,500 — over budget"), Note(0, "1 payment to settle up")), pace.notes)
        // 90% used, category caps: food over (-10), hotel near its cap; all settled: 18 + 30 + 30.
        fun own(e: Expense) = e.copy(splits = listOf(Split("a", e.amountPaise)))
        // Food spent 50000 against 40000 (₹100 over), 150000 of 165000 is 91%, and the hotel's
        // 100000 of 120000 is 83%.
        assertEquals(Health(78, "good", listOf(Note(2, "Food is ₹100 over its budget"), Note(1, "91% of the budget is used"),
            Note(1, "Hotel budget is 83% used")), 0),
            h(bundle(trip(budget = 165000, dest = "Goa", cats = mapOf("food" to 40000, "stay" to 120000)),
                own(ex(50000, "2026-03-10")), own(ex(100000, "2026-03-11", "stay"))), "2026-03-20"))
        // Well under budget and settled: full marks.
        assertEquals(Health(100, "great", emptyList(), 0),
            h(bundle(trip(budget = 200000, dest = "Goa"), own(ex(100000, "2026-03-10"))), "2026-03-20"))
        // No budget, no dates: 24 + 0 + 30, with the nudge to set one.
        assertEquals(Health(54, "fair", listOf(Note(0, "Set a budget to see how you are doing")), 0),
            h(bundle(trip(null, null)), "2026-03-20"))
    }

    @Test fun fuelStatsUseOdometerOrderAndFillsBeforeLast() {
        val f1 = ex(250000, "2026-03-10", "fuel", fuel = FuelInfo(25000, 10000, null), at = 1)
        val f2 = ex(300000, "2026-03-12", "fuel", fuel = FuelInfo(30000, 10400, null), at = 2)
        val f3 = ex(100000, "2026-03-12", "fuel", fuel = FuelInfo(null, null, "HP"), at = 3)
        val f = fuelStats(bundle(trip(), f1, f2, f3, ex(5000, "2026-03-12"), ex(7000, "2026-03-13", "fuel", deleted = true)))
        // Only the three live fuel expenses count, listed in reverse of their time stamps; they
        // total 650000 paise and 55000 ml. The odometer gives 10400 − 10000 = 400 km, and the 25 L
        // bought before the last reading gives 16.0 km/L and 250000 / 400 = 625 paise per km.
        assertEquals(FuelStats(listOf(f3, f2, f1), 650000, 55000, 10000, 400, 16.0, 625), f)
        // A fill before the last without litres: no km/L, cost per km still counted.
        val g = fuelStats(bundle(trip(), f1.copy(fuel = FuelInfo(null, 10000, null)), f2))
        assertEquals(listOf(400L, null, 625L), listOf(g.distanceKm, g.kmPerLitre, g.costPerKmPaise))
        val one = fuelStats(bundle(trip(), f1, f3))
        // With a single odometer reading there is no distance, so mileage and cost per km are null
        // as well.
        assertEquals(listOf(null, null, null), listOf(one.distanceKm, one.kmPerLitre, one.costPerKmPaise))
    }

    @Test fun replayDaysNumberEveryDatedDay() {
        val plan = PlanItem("p", "2026-03-11", null, "Fort", "", "sight", null, false, "u", 0)
        val small = ex(100, "2026-03-10"); val large = ex(500, "2026-03-10")
        val days = replayDays(bundle(trip("2026-03-10", "2026-03-12"), small, large, ex(9, "2026-03-10", deleted = true)),
            listOf(plan)) { if (it == "2026-03-11") 2 else 0 }
        // Every day in the trip span gets a row, even with no spending. Expenses are listed
        // largest first with deleted ones dropped, and the lambda's count for the date fills the
        // last field.
        assertEquals(listOf(
            ReplayDay("2026-03-10", 1, 600, listOf(large, small), emptyList(), 0),
            ReplayDay("2026-03-11", 2, 0, emptyList(), listOf(plan), 2),
            ReplayDay("2026-03-12", 3, 0, emptyList(), emptyList(), 0)), days)
        val undated = replayDays(bundle(trip(null, null), ex(300, "2026-03-20"), small), listOf(plan))
        // Without trip dates, the days come from the expense and plan dates, sorted and numbered
        // from one.
        assertEquals(listOf("2026-03-10" to 1, "2026-03-11" to 2, "2026-03-20" to 3), undated.map { it.dateISO to it.dayNo })
    }

    @Test fun dateRangeFollowsStyle() {
        val today = d("2026-06-01"); val was = Texts.style
        // Texts.style is shared global state, so the finally block restores it for other tests.
        try {
            Texts.style = "dmy"
            assertEquals("10 – 14 Mar", dateRange(trip(), today))
            assertEquals("28 Mar – 2 Apr", dateRange(trip("2026-03-28", "2026-04-02"), today))
            assertEquals("10 Mar", dateRange(trip(end = null), today))
            // A year other than today's is added after the range.
            assertEquals("10 – 14 Mar 2027", dateRange(trip("2027-03-10", "2027-03-14"), today))
            assertNull(dateRange(trip(null, null), today))
            Texts.style = "mdy"
            assertEquals("Mar 10 – 14", dateRange(trip(), today))
            Texts.style = "num"
            assertEquals("10/03 – 14/03 2027", dateRange(trip("2027-03-10", "2027-03-14"), today))
        } finally { Texts.style = was }
    }

    @Test fun pctAndAutoCover() {
        // 2 of 3 rounds to 67, 1 of 200 still shows 1, and a zero total gives 0.
        assertEquals(listOf(33L, 67L, 1L, 0L), listOf(pct(1, 3), pct(2, 3), pct(1, 200), pct(5, 0)))
        assertEquals("beach", autoCover("Kerala beach", "Trip"))
        assertEquals("beach", autoCover(null, "GOA trip"))
        // A matching word in the destination decides before the trip name; with no match in
        // either, the cover falls back to road.
        assertEquals("hills", autoCover("Munnar", "Kerala"))
        assertEquals(listOf("temple", "city", "lake"), listOf("Hampi", "Bengaluru", "Alleppey").map { autoCover(it, "") })
        assertEquals("road", autoCover(null, "Weekend"))
    }
}
