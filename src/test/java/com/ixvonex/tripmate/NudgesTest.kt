/*
 * Tests Nudges.gather, which reads one user's trips and returns the notifications due on a given
 * day, each with its key, channel, title, text and trip. Each test builds trips with the trip
 * helper, adds spending with spend and raw itinerary documents with plan, then calls gather for a
 * chosen day and compares the exact Nudge list. The fresh step resets live listeners, stored
 * Firestore data and the date style before each test, so results do not carry over and dates read
 * as "13 – 15 Mar". Prefs and Cloud.hideTrip are toggled between calls to show each filter that
 * drops a nudge.
 */
package com.ixvonex.tripmate

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Nudges.gather over trips in the Firestore stand-in, written through Cloud for one user. */
@RunWith(RobolectricTestRunner::class)
class NudgesTest {
    /**
     * The same context is passed to gather, Vault and Prefs, so preferences set here are the ones
     * gather reads.
     */
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val me = "u-asha"
    /**
     * A fixed day rather than the clock keeps day counts and formatted dates the same on every
     * run.
     */
    private val today = LocalDate.of(2026, 3, 10) // a Tuesday

    /**
     * Holds a trip id and its participant ids in stored order; index 0 is the creator.
     */
    private class T(val id: String, val people: List<String>)

    @Before fun fresh() {
        // Live.stopAll runs before clearPersistence, and the "dmy" style matches the day-first
        // dates in the expected texts.
        Live.stopAll()
        FirebaseFirestore.getInstance().clearPersistence()
        Texts.style = "dmy"
    }

    /**
     * Every trip gets the creator plus Ravi and Meera, so three people; owner lets a test make a
     * trip that belongs to someone else.
     */
    private fun trip(name: String, start: LocalDate?, end: LocalDate?, budget: Long? = null, owner: String = me) = runBlocking {
        val id = Cloud.createTrip(Cloud.NewTrip(name, start?.toString(), end?.toString(), null, budget, null,
            listOf("Ravi", "Meera")), owner, "Asha")
        T(id, Cloud.fetchBundle(id, false).trip.participants.map { it.id })
    }

    /**
     * The spend is dated yesterday and split equally over all three; with payer 0, a 90000 paise
     * spend leaves the user owed 60000 (₹600), and with payer 1 the user owes a 30000 share
     * (₹300).
     */
    private fun spend(t: T, paise: Long, payer: Int = 0) {
        Cloud.saveExpense(t.id, null, Write.expenseData("Dinner", "food", today.minusDays(1).toString(), paise, false,
            listOf(Payer(t.people[payer], paise)), "equal", Money.splitEqual(paise, t.people)), me)
    }

    /**
     * Writes straight into the itinerary collection under a generated id with done false; a null
     * time makes an untimed item.
     */
    private fun plan(t: T, date: LocalDate, time: String?, title: String) {
        Cloud.tripRef(t.id).collection("itinerary").document()
            .set(mapOf("dateISO" to date.toString(), "time" to time, "title" to title, "done" to false))
    }

    /**
     * Passing another day moves "now" against the fixed trip dates.
     */
    private fun gather(day: LocalDate = today) = runBlocking { Nudges.gather(c, me, day) }

    /**
     * The trip starts three days from today, so gather(today) is 3 days out, four days earlier is
     * 7 days out, and two days later is 1 day out.
     */
    @Test fun countdownAtSevenThreeAndOneDaysOut() {
        // A budget of 1_000_000 paise shows as ₹10,000 in the text.
        val goa = trip("Goa", today.plusDays(3), today.plusDays(5), budget = 1_000_000)
        plan(goa, today.plusDays(3), null, "Fort Aguada")
        fun countdown(days: Int, title: String, text: String) =
            Nudge("countdown:${goa.id}:$days", Nudges.REMINDERS, title, text, goa.id)
        assertEquals(listOf(countdown(3, "Goa starts in 3 days",
            "Your trip runs 13 – 15 Mar. 1 thing still on the plan. Budget ₹10,000.")), gather())
        // Seven days out the plan is not read.
        assertEquals(listOf(countdown(7, "Goa starts in 7 days", "Your trip runs 13 – 15 Mar. Budget ₹10,000.")),
            gather(today.minusDays(4)))
        // Two days out is not one of the countdown days, so nothing is due.
        assertEquals(emptyList<Nudge>(), gather(today.plusDays(1)))
        assertEquals(listOf(countdown(1, "Goa starts tomorrow",
            "Your trip runs 13 – 15 Mar. 1 thing still on the plan. Budget ₹10,000.")), gather(today.plusDays(2)))
    }

    /**
     * Each budget is 100000 paise (₹1,000): Goa's 120000 is 120% and ₹200 over, Manali's 80000 is
     * exactly 80%, and Ooty's 79999 falls just short of it.
     */
    @Test fun budgetOverAndEightyPercentWithDayBrief() {
        val start = today.minusDays(1); val end = today.plusDays(3)
        val goa = trip("Goa", start, end, 100000).also { spend(it, 120000) }
        val manali = trip("Manali", start, end, 100000).also { spend(it, 80000) }
        val ooty = trip("Ooty", start, end, 100000).also { spend(it, 79999) }
        // Not the user's: another person's trip, and one the user hid.
        trip("Coorg", start, end, 100000, owner = "u-ravi").also { spend(it, 120000) }
        val hidden = trip("Kochi", start, end, 100000).also { spend(it, 120000) }
        Cloud.hideTrip(me, hidden.id, true)
        plan(goa, today, "18:05", "Sunset cruise")

        val got = gather()
        assertEquals(Nudge("over:${goa.id}", Nudges.MONEY, "Goa is over budget",
            "₹1,200 spent against a budget of ₹1,000 — ₹200 over.", goa.id, "expenses"), got.first())
        // Manali's pace: ₹800 over the two days so far is ₹400 a day, and over a five-day trip
        // that comes to ₹2,000.
        assertEquals(listOf(Nudge("budget80:${manali.id}", Nudges.MONEY, "Manali: 80% of the budget used",
            "₹200 left. At this pace the trip comes to ₹2,000.", manali.id, "expenses")),
            got.filter { it.key.startsWith("budget80") })
        // The trip began yesterday, so today is day 2, and the 18:05 plan item is shown as 6:05
        // pm.
        assertEquals(Nudge("brief:${goa.id}:$today", Nudges.REMINDERS, "Day 2 of Goa",
            "₹1,200 spent yesterday · ₹1,200 so far · 120% of the budget · Next: Sunset cruise at 6:05 pm", goa.id),
            got.single { it.key.startsWith("brief:${goa.id}") })
        // Each of the user's three trips has its day brief; nothing under 80%, nothing from Coorg or Kochi.
        assertEquals(listOf(goa.id, goa.id, manali.id, manali.id, ooty.id).sorted(), got.map { it.tripId!! }.sorted())
    }

    /**
     * Goa and Manali ended five days ago and get a settle nudge; Ooty ended 61 days ago and gets
     * none.
     */
    @Test fun settleWithinSixtyDaysOfTheEnd() {
        val owed = trip("Goa", today.minusDays(10), today.minusDays(5)).also { spend(it, 90000, payer = 0) }
        val owes = trip("Manali", today.minusDays(10), today.minusDays(5)).also { spend(it, 90000, payer = 1) }
        trip("Ooty", today.minusDays(70), today.minusDays(61)).also { spend(it, 90000) }
        fun settle(t: T, name: String, text: String) =
            Nudge("settle:${t.id}:2026-03-09", Nudges.MONEY, "$name is still to settle", text, t.id, "overview")
        assertEquals(setOf(settle(owed, "Goa", "You are owed ₹600."),
            settle(owes, "Manali", "You owe ₹300. Pay over UPI from the Settle up screen.")), gather().toSet())
    }

    /**
     * A diary entry from this month and day two years earlier gives a nudge; Ooty's entry from
     * today itself gives none.
     */
    @Test fun onThisDayKindsAndSaidKeys() {
        val goa = trip("Goa", null, null)
        Vault.addDiary(c, goa.id, "Sunset at Baga", "Long walk", "2024-03-10")
        Vault.addDiary(c, trip("Ooty", null, null).id, "Tea gardens", "", "2026-03-10")
        val memory = Nudge("onthisday:${goa.id}:$today", Nudges.REMINDERS, "On this day, 2 years ago",
            "Sunset at Baga", goa.id, "overview")
        assertEquals(listOf(memory), gather())
        // Turning off the "memory" kind, hiding the trip, or marking the key as said each
        // suppresses the nudge on its own.
        Prefs.setNudgeKind(c, "memory", false)
        assertEquals(emptyList<Nudge>(), gather())
        Prefs.setNudgeKind(c, "memory", true)
        Cloud.hideTrip(me, goa.id, true)
        assertEquals(emptyList<Nudge>(), gather())
        Cloud.hideTrip(me, goa.id, false)
        Prefs.setSaid(c, memory.key)
        assertEquals(emptyList<Nudge>(), gather())
    }
}
