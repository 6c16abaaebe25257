/*
 * Checks that Cloud.mergeParticipants folds a duplicate traveller into the real one across every
 * kind of record. The test builds a trip through Cloud, gives Ravi a second entry by joining as
 * uidB and claiming it as "Ravi B", then points the kitty holder, an expense, a contribution and a
 * settlement at that duplicate. After the merge it refetches the bundle and checks each reference
 * now names Ravi, the duplicate is inactive with no uid, and the nets still balance. Each
 * fetchBundle reads the trip again so that the next call sees the write before it.
 */
package com.ixvonex.tripmate

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MergeRulesTest {
    @Test fun mergeMovesEveryRecordThePhoneAndTheKittyOntoTheTarget() = runBlocking {
        // Clearing local persistence first keeps trips from earlier runs out of the bundles
        // fetched below.
        FirebaseFirestore.getInstance().clearPersistence()
        val id = Cloud.createTrip(Cloud.NewTrip("Goa", null, null, null, null, null, listOf("Ravi")), "uidA", "Asha")
        // The destructuring takes the first two participants in stored order: the creator, then
        // the "Ravi" named in NewTrip.
        val (asha, ravi) = Cloud.fetchBundle(id, false).trip.participants.map { it.id }
        // Ravi joined on his phone as someone new, so he is in the list twice.
        Cloud.joinAsMember(id, "uidB")
        Cloud.claimParticipant(Cloud.fetchBundle(id, false).trip, "uidB", null, "Ravi B")
        val t = Cloud.fetchBundle(id, false).trip
        val dup = t.participants.first { it.name == "Ravi B" }.id
        Cloud.updateTripMeta(t, mapOf("kittyEnabled" to true, "kittyHolderParticipantId" to dup), "uidA")
        // Worked numbers: 60000 paise split equally over three is 20000 each, and the two Ravi
        // entries paid 20000 and 40000 between them.
        Cloud.saveExpense(id, null, Write.expenseData("Fuel", "fuel", "2025-03-01", 60000, false,
            listOf(Payer(ravi, 20000), Payer(dup, 40000)), "equal", Money.splitEqual(60000, listOf(asha, ravi, dup))), "uidA")
        Cloud.addContribution(id, dup, 50000, "2025-03-01", "Ravi B", "uidB")
        Cloud.addSettlement(id, asha, dup, 10000, "cash", null, "Asha", "Ravi B", "uidA")

        Cloud.mergeParticipants(Cloud.fetchBundle(id, false).trip, dup, ravi, "uidA")

        val b = Cloud.fetchBundle(id, false)
        val e = b.expenses.single()
        // The two payer rows collapse into one, 20000 + 40000 = 60000, and Ravi's split becomes
        // his 20000 plus the duplicate's 20000.
        assertEquals(listOf(Payer(ravi, 60000)), e.paidBy)
        assertEquals(listOf(Split(asha, 20000), Split(ravi, 40000)), e.splits)
        assertEquals(ravi, b.contributions.single().participantId)
        assertEquals(ravi, b.settlements.single().toParticipantId)
        assertEquals(asha, b.settlements.single().fromParticipantId)
        assertEquals(ravi, b.trip.kittyHolderParticipantId)
        // The phone moves onto Ravi, and the retired entry keeps nothing of it.
        assertEquals(ravi, b.trip.meId("uidB"))
        b.trip.participants.first { it.id == dup }.let { assertNull(it.uid); assertFalse(it.active) }
        assertEquals(listOf("uidA", "uidB"), b.trip.memberUids)
        // A zero sum shows the moved expense, contribution and settlement still balance against
        // each other.
        assertEquals(0L, b.nets().getOrThrow().values.sum())
    }
}
