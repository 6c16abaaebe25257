/*
 * Unit tests for Read, which turns raw stored maps into model objects and sorts plan items and
 * expenses. Each case feeds in wrong types, blanks, negatives and nulls and pins the fallback
 * chosen: wrong-typed fields take their defaults, bad list members are dropped, blank strings and
 * non-positive amounts become null, and unknown participant keys are kept in extra. The last test
 * fixes the plan and expense orders with worked ties.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Read: decoding stored maps defensively, and the plan and expense orders. */
class ReadTest {
    @Test fun tripSurvivesWrongTypesAndDropsEmptyDetails() {
        val t = Read.trip("t1", mapOf(
            "name" to 42, "memberUids" to listOf("u1", 7, null, "u2"), "participants" to listOf(null, "x",
                mapOf("id" to "p1", "name" to "Asha", "active" to "true", "addedAt" to 12.9, "colour" to "red")),
            "kittyEnabled" to true, "archived" to 1L, "createdAt" to "soon", "destination" to "  ",
            "budgetPaise" to 0L, "categoryBudgets" to mapOf("food" to 5000L, "stay" to 0L, "fuel" to "900",
                "misc" to 2500.0, "shop" to -1L, 3 to 100L),
        ))
        // 42 is not a string, so the name falls back to "".
        assertEquals("", t.name)
        // The number 7 and the null are dropped from the uid list.
        assertEquals(listOf("u1", "u2"), t.memberUids)
        val p = t.participants.single()
        // The null and "x" entries are dropped; the string "true" is not a boolean, so active is
        // false; 12.9 is cut to 12; the unknown "colour" key is kept in extra.
        assertEquals(listOf<Any?>("p1", false, 12L, mapOf("colour" to "red")), listOf(p.id, p.active, p.addedAt, p.extra))
        // 1L is not a boolean and "soon" not a number, so archived is false and createdAt is 0.
        assertEquals(listOf(true, false, 0L), listOf(t.kittyEnabled, t.archived, t.createdAt))
        assertNull(t.destination)
        assertNull(t.budgetPaise)
        // Only positive numbers under string keys survive: 2500.0 becomes 2500, while 0, -1, the
        // string "900" and the key 3 are dropped.
        assertEquals(mapOf("food" to 5000L, "misc" to 2500L), t.categoryBudgets)
        assertNull(Read.trip("t2", mapOf("budgetPaise" to -5L)).budgetPaise)
        // An empty map gives every default.
        assertEquals(Trip("t3", "", null, null, "", emptyList(), emptyList(), false, null, false, 0), Read.trip("t3", emptyMap()))
    }

    @Test fun expenseFillsDefaultsAndKeepsRowsWithoutIds() {
        val e = Read.expense("e1", mapOf(
            "amountPaise" to 12050.7, "paidBy" to listOf(mapOf("amountPaise" to 12050L), "gap"),
            "splits" to listOf(mapOf("participantId" to "p2", "valuePaise" to 1)), "updatedAt" to "later",
            "fuel" to mapOf("litresMl" to 0L, "odometerKm" to -3L, "station" to " "),
        ))
        // 12050.7 is cut to 12050, missing category and split type default to "misc" and "equal",
        // and "later" is not a number, so updatedAt is null.
        assertEquals(listOf<Any?>("misc", "equal", 12050L, "", null), listOf(e.category, e.splitType, e.amountPaise, e.dateISO, e.updatedAt))
        // The payer row without an id is kept with an empty id; the string "gap" is dropped.
        assertEquals(listOf(Payer("", 12050)), e.paidBy)
        assertEquals(listOf(Split("p2", 1)), e.splits)
        // Fuel whose every field is zero, negative or blank becomes null; with a positive
        // odometer, only that field is kept.
        assertNull(e.fuel)
        assertEquals(FuelInfo(null, 41000L, null),
            Read.expense("e2", mapOf("fuel" to mapOf("litresMl" to 0L, "odometerKm" to 41000L))).fuel)
    }

    @Test fun planAndPlaceReadBlanksAsAbsentAndClampTheRating() {
        // The string "true" and the numeric date are wrong types, so done is false and the date is
        // ""; the blank time and place are read as absent and the kind defaults to "other".
        val i = Read.plan("i1", mapOf("title" to "Fort", "time" to "  ", "place" to "", "done" to "true", "dateISO" to 20261220))
        assertEquals(PlanItem("i1", "", null, "Fort", "", "other", null, false, "", 0), i)
        assertEquals(listOf("09:30", "Fort Kochi"),
            Read.plan("i2", mapOf("time" to "09:30", "place" to "Fort Kochi")).let { listOf(it.time, it.place) })
        fun rating(v: Any?) = Read.place("p", mapOf("rating" to v)).rating
        // The rating is clamped to 0..5 and 4.8 is cut to 4: 7 gives 5, -2 gives 0, and null gives
        // 0.
        assertEquals(listOf(5, 0, 0, 3, 4), listOf(rating(7L), rating(-2L), rating(null), rating(3L), rating(4.8)))
        assertEquals(Place("p1", "Cafe", "", "see", 0, true, "", 0), Read.place("p1", mapOf("name" to "Cafe", "visited" to true)))
    }

    @Test fun planSortsByDayThenTimeWithUntimedLastAndExpensesNewestFirst() {
        fun item(id: String, date: String, time: String?, at: Long) = PlanItem(id, date, time, id, "", "other", null, false, "", at)
        val plan = listOf(item("late", "2026-12-21", "18:00", 1), item("untimed", "2026-12-20", null, 1),
            item("second", "2026-12-20", "09:00", 5), item("first", "2026-12-20", "09:00", 2), item("early", "2026-12-20", "07:15", 9))
        // On the earlier day: 07:15 first, then the two 09:00 items by createdAt (2 before 5),
        // then the untimed one; the later day comes last.
        assertEquals(listOf("early", "first", "second", "untimed", "late"), Read.sortPlan(plan).map { it.id })

        fun exp(id: String, date: String, at: Long) = Read.expense(id, mapOf("dateISO" to date, "createdAt" to at))
        val spent = listOf(exp("old", "2026-12-20", 9), exp("newA", "2026-12-22", 1), exp("mid", "2026-12-21", 5), exp("newB", "2026-12-22", 3))
        // The newest date comes first, and on the same date the higher createdAt comes first, so 3
        // before 1.
        assertEquals(listOf("newB", "newA", "mid", "old"), Read.sortExpenses(spent).map { it.id })
    }
}
