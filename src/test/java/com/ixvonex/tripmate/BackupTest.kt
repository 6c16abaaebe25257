/*
 * Unit tests of Backup.toJson and fromJson over a full bundle, which sets most fields, and a bare
 * one with mostly empty or null values. They cover an exact round trip, the lenient reads (BOM,
 * whitespace, missing version, missing trip id) and each refusal, checked by its exact NotABackup
 * message. damaged() edits one trip of a valid file so each check breaks a single rule.
 */
package com.ixvonex.tripmate

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Backup.toJson / fromJson: a full round trip, the lenient reads, and every refusal. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Asha fills the optional fields and the extra map; Ravi leaves them null, so both shapes must
     * survive the round trip.
     */
    private val asha = Participant("p1", "Asha", "u1", "asha@okicici", true, "u1", 10, mapOf("colour" to "teal"))
    private val ravi = Participant("p2", "Ravi", null, null, false, "u1", 11)

    /**
     * Builds a new bundle on each call, since damaged and the round trip each need their own.
     */
    private fun full() = TripBundle(
        trip = Trip("t1", "Goa", "2026-12-20", null, "u1", listOf("u1"), listOf(asha, ravi), true, "p1", true, 5,
            destination = "Goa", budgetPaise = 5_000_000, categoryBudgets = mapOf("food" to 100_000L),
            cover = "beach", transport = "car", stay = "Hotel Sea"),
        expenses = listOf(
            Expense("e2", "Fuel", "fuel", "2026-12-21", 60000, false, listOf(Payer("p1", 60000)), "equal",
                listOf(Split("p1", 30000), Split("p2", 30000)), "u1", 30, "u1", 40, false, null, FuelInfo(40000, 12345, "HP")),
            Expense("e1", "Snacks", "food", "2026-12-20", 20000, true, emptyList(), "exact",
                listOf(Split("p1", 5000), Split("p2", 15000)), "u1", 20, null, null, false, null),
            Expense("e0", "Old", "misc", "2026-12-20", 700, false, listOf(Payer("p2", 700)), "equal",
                listOf(Split("p1", 1)), "u1", 10, null, null, true, null),
        ),
        contributions = listOf(Contribution("c1", "p2", 20000, "2026-12-20", "u1", 15)),
        settlements = listOf(Settlement("s1", "p2", "p1", 10000, "upi", null, "u1", 50)),
        activity = listOf(Activity("a1", "u1", "create", "trip", null, "Created the trip", 5)),
        comments = mapOf("e2" to listOf(Comment("k1", "u1", "Full tank, \"finally\"", 60))),
    )

    /**
     * No dates and an empty memberUids list, to check that nulls and empty lists read back as they
     * went in.
     */
    private val bare = TripBundle(Trip("t2", "Manali", null, null, "u1", emptyList(), listOf(asha), false, null, false, 1),
        emptyList(), emptyList(), emptyList())

    @Test fun roundTripGivesEqualBundles() {
        assertEquals(listOf(full(), bare), Backup.fromJson(Backup.toJson(listOf(full(), bare))))
    }

    @Test fun lenientReads() {
        val text = Backup.toJson(listOf(bare))
        // A byte-order mark and surrounding whitespace are stripped.
        assertEquals(listOf(bare), Backup.fromJson("\uFEFF \n$text\n "))
        // No version reads as 0; an empty trips array is an empty list.
        assertEquals(emptyList<TripBundle>(), Backup.fromJson("""{"app":"TripMate","trips":[]}"""))
        // A trip without an id is "t" plus its index.
        val root = JSONObject(text).apply { remove("version"); getJSONArray("trips").getJSONObject(0).remove("id") }
        // With the id removed from the trip at index 0, the read gives "t" plus 0.
        assertEquals("t0", Backup.fromJson(root.toString()).single().trip.id)
    }

    /**
     * Gives "accepted" or the refusal message; any other exception fails the test.
     */
    private fun refusal(text: String): String =
        try { Backup.fromJson(text); "accepted" } catch (e: Backup.NotABackup) { e.message!! }

    /** The good file with the trip at index 1 changed by [edit]. */
    private fun damaged(edit: JSONObject.() -> Unit): String = JSONObject(Backup.toJson(listOf(bare, full())))
        .apply { getJSONArray("trips").getJSONObject(1).edit() }.toString()

    @Test fun everyRefusal() {
        val notOurs = "This is not a TripMate backup file."
        assertEquals(notOurs, refusal("not json at all"))
        assertEquals(notOurs, refusal("""{"app":"SplitWise","trips":[]}"""))
        // A file without a trips array is treated as not a backup at all.
        assertEquals(notOurs, refusal("""{"app":"TripMate","version":1}"""))
        assertEquals("This backup was made by a newer TripMate. Please update the app first.",
            refusal("""{"app":"TripMate","version":${Backup.VERSION + 1},"trips":[]}"""))
        // The current version is accepted, so only a newer one is refused.
        assertEquals("accepted", refusal("""{"app":"TripMate","version":${Backup.VERSION},"trips":[]}"""))

        assertEquals("Trip 2 in this file is damaged.", refusal(damaged { getJSONObject("trip").put("name", "") }))
        assertEquals("Trip 2 in this file is damaged.",
            refusal(damaged { getJSONObject("trip").put("participants", JSONArray()) }))
        assertEquals("An expense in \"Goa\" is damaged.",
            refusal(damaged { getJSONArray("expenses").getJSONObject(0).remove("id") }))
        assertEquals("The amounts in \"Goa\" do not add up - the file may be damaged.",
            refusal(damaged {
                // e2's amount is 60000 and its one payer is set to 60001, so the payments no
                // longer match the amount.
                getJSONArray("expenses").getJSONObject(0).getJSONArray("paidBy").getJSONObject(0).put("amountPaise", 60001) }))
        // An empty edit must leave the file valid, so the refusals above come only from each edit.
        assertTrue(Backup.fromJson(damaged { }).size == 2)
    }
}
