/*
 * Drives the People tab through the app: adds a guest, renames one traveller and gives her a UPI
 * id, removes and restores her, then merges a duplicate into Ravi. Each step is checked both on
 * screen and in the live trip data, which person reads by name. The tall screen qualifier lays out
 * more of the list at once.
 */
package com.ixvonex.tripmate

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class PeopleTest : AppTest() {
    /**
     * Matches the first participant with that exact name, so after the rename the lookups use
     * "Meena".
     */
    private fun person(tripId: String, name: String) = liveTrip(tripId).trip!!.participants.first { it.name == name }

    @Test fun addEditRemoveRestoreAndMergeTravellers() {
        guest("Asha")
        val id = trip("Goa", listOf("Ravi", "Meera"))
        tapIcon("Open Goa")
        tap("People")
        see("On this trip · 3")

        tap("Add a guest")
        type("Ravi K")
        tap("Add to the trip")
        see("On this trip · 4")
        val dup = person(id, "Ravi K")
        // A guest added from this screen has no uid.
        assertNull(dup.uid)

        tapIcon("Edit Meera")
        // Index 0 is the name field and index 1 the UPI field of the edit form.
        type("Meena", 0)
        type("meena@okaxis", 1)
        tap("Save")
        see("Guest — no app needed · meena@okaxis")
        assertEquals("meena@okaxis", person(id, "Meena").upiId)

        tapIcon("Edit Meena")
        tap("Remove from the trip")
        tap("Remove")
        see("Removed · still in the history")
        // The count drops while Meena stays in the trip data, marked inactive.
        see("On this trip · 3")
        assertFalse(person(id, "Meena").active)
        tap("Restore")
        gone("Removed · still in the history")
        assertTrue(person(id, "Meena").active)

        // The duplicate paid a dinner split three ways; merging moves both onto Ravi.
        val me = liveTrip(id).trip!!.meId(uid)!!
        val ravi = person(id, "Ravi").id
        // Worked: 90000 paise split three ways is 30000 each, so the duplicate, who paid it all,
        // is +60000 (₹600); once merged, Ravi holds two shares, 60000, and is +30000 (₹300).
        val eid = Cloud.saveExpense(id, null, Write.expenseData("Dinner", "food", "2025-03-01", 90000, false,
            listOf(Payer(dup.id, 90000)), "equal", Money.splitEqual(90000, listOf(me, ravi, dup.id))), uid)
        see("+₹600")   // Ravi K paid ₹900 and owes ₹300
        tap("Merge two")
        see("Merge two people")
        // The "Move this person…" row: the only clickable "Ravi K" without a description.
        app.onAllNodes(hasText("Ravi K") and hasClickAction() and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))[0].performClick()
        tapIcon("Merge into Ravi")
        see("Merged into Ravi")
        // Waits for the merge to reach the live expense before reading it.
        app.waitUntil(5_000) { liveTrip(id).expenses.first { it.id == eid }.paidBy.none { it.participantId == dup.id } }
        val e = liveTrip(id).expenses.first { it.id == eid }
        assertEquals(listOf(Payer(ravi, 90000)), e.paidBy)
        assertEquals(listOf(Split(me, 30000), Split(ravi, 60000)), e.splits)
        assertFalse(person(id, "Ravi K").active)
        see("Removed · still in the history")
        see("+₹300")   // Ravi now paid ₹900 and owes ₹600
        gone("+₹600")
    }
}
