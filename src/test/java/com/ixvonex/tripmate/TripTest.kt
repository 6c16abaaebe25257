/*
 * Runs trip flows through the Compose UI as a guest: the six-step new-trip wizard, editing
 * budgets, archiving and reopening from the hub, and the read-only details of an archived trip.
 * After each flow it reads the stored trip back through Live.home or liveTrip and compares fields
 * with what was typed. pickDay drives the android DatePickerDialog that a day box opens, which
 * lies outside the Compose tree.
 */
package com.ixvonex.tripmate

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** Creating a trip, editing its details and budgets, and the trip hub. */
class TripTest : AppTest() {
    /** Taps the first unpicked day box and picks [day] in the date dialog. */
    private fun pickDay(day: LocalDate) {
        tap("Pick a day")
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero while LocalDate.monthValue counts from one,
        // hence the minus one.
        dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper and then the Compose rule lets the dialog's result reach the
        // wizard before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        app.waitForIdle()
    }

    @Test fun newTripFlowCreatesTheTripAndOpensIt() {
        guest("Asha")
        val start = LocalDate.now().plusDays(7)
        tap("Create a trip")
        see("STEP 1 OF 6")
        type("Goa")
        tap("Next")
        see("Where are you going?")
        type("Goa")
        tap("Next")
        see("When?")
        pickDay(start)
        pickDay(start.plusDays(4))
        // Both ends count, so a trip from day 7 to day 11 after today lasts 5 days.
        see("5 days")
        tap("Next")
        see("Who is coming?")
        type("Ravi"); tap("Add")
        type("Meera"); tap("Add")
        see("Asha (you)")
        tap("Next")
        see("Set a budget?")
        type("40000")
        // ₹40,000 over 5 days is ₹8,000 a day, and over 3 travellers it is ₹13,333 per person,
        // shown without paise.
        see("About ₹8,000 a day · ₹13,333 per person")
        tap("Next")
        see("Goa · 5 days · 3 travellers · ₹40,000 budget")
        tap("Create trip")

        see("₹0 of ₹40,000")
        see("Overview")
        val t = Live.home(uid).trips.single()
        assertEquals("Goa", t.name)
        assertEquals("Goa", t.destination)
        assertEquals(start.toString(), t.startDate)
        assertEquals(start.plusDays(4).toString(), t.endDate)
        // Typed rupees are stored as paise: 40000 × 100 = 4,000,000.
        assertEquals(4_000_000L, t.budgetPaise)
        assertEquals(listOf("Asha", "Ravi", "Meera"), t.active.map { it.name })
        // Ravi and Meera become participants only, and the creator's uid is the sole member.
        assertEquals(listOf(uid), t.memberUids)
    }

    @Test fun editTripChangesBudgetAndCategoryBudgetShownOnTheOverview() {
        guest()
        val id = trip(budgetPaise = 4_000_000)
        spend(id, "Dinner", 120_000)
        tapIcon("Open Goa")
        see("Overview")
        see("₹1,200 of ₹40,000")
        tap("Edit")
        see("Edit trip")
        // The budget field is found by its current text 40000, scrolled into view and replaced
        // whole.
        app.onAllNodes(hasSetTextAction() and hasText("40000"))[0].apply { performScrollTo() }.performTextReplacement("50000")
        app.onNodeWithContentDescription("Food budget").apply { performScrollTo() }.performTextReplacement("8000")
        tap("Save")

        see("₹1,200 of ₹50,000")
        // The ₹1,200 Dinner counts against the new food budget as well as the trip budget.
        see("₹1,200 of ₹8,000")
        val live = liveTrip(id)
        assertEquals(5_000_000L, live.trip!!.budgetPaise)
        assertEquals(mapOf("food" to 800_000L), live.trip!!.categoryBudgets)
        // The activity list is polled for up to five seconds for one summary that covers both
        // changes.
        app.waitUntil(5_000) { live.activity.any { it.summary == "Changed the trip's budget and category budgets" } }
    }

    @Test fun tripHubShowsOverviewExpensesAndArchivesAndReopens() {
        guest()
        val id = trip(budgetPaise = 4_000_000)
        spend(id, "Dinner", 120_000)
        tapIcon("Open Goa")
        see("TRIP HEALTH")
        see("₹1,200 of ₹40,000")
        tap("Expenses")
        see("Dinner")
        see("Expense")

        tapIcon("Trip options")
        tap("Archive trip")
        see("This trip is archived and read-only.")
        see("ARCHIVED")
        // Archiving shows the read-only banner and hides the Expense action, and reopening
        // restores both.
        gone("Expense")
        assertTrue(liveTrip(id).trip!!.archived)

        tapIcon("Trip options")
        tap("Reopen trip")
        gone("ARCHIVED")
        see("Expense")
        assertFalse(liveTrip(id).trip!!.archived)
    }
    @Test fun newTripNeedsANameRefusesInvertedDatesAndStoresSkippedStepsAsEmpty() {
        guest("Asha")
        val day = LocalDate.now().plusDays(9)
        tap("Create a trip")
        tap("Next")
        // Next with an empty name keeps the wizard on step 1.
        assertTrue(has("STEP 1 OF 6"))
        type("Ooty")
        tap("Next")
        tap("Skip")
        pickDay(day)
        pickDay(day.minusDays(3))
        // An end day three days before the start shows this error, and Skip does not leave the
        // step while the error stands.
        see("The last day is before the first day.")
        tap("Skip")
        assertTrue(has("When?"))
        tapIcon("Clear date")
        // Each Clear date tap clears one of the two picked days, and with both cleared the error
        // goes away.
        tapIcon("Clear date")
        gone("The last day is before the first day.")
        tap("Skip")
        type("Ravi"); tap("Add")
        type("Meera"); tap("Add")
        tapIcon("Remove Ravi")
        gone("Ravi")
        tap("Skip")
        tap("Skip")
        // Removing Ravi leaves Asha and Meera, two travellers.
        see("2 travellers")
        tap("Create trip")

        see("No budget yet")
        val t = Live.home(uid).trips.single()
        // The skipped destination, dates and budget are stored as null, not as empty text or zero.
        assertEquals(listOf(null, null, null, null), listOf(t.startDate, t.endDate, t.destination, t.budgetPaise))
        assertEquals(listOf("Asha", "Meera"), t.active.map { it.name })
    }

    @Test fun archivedTripDetailsOpenReadOnly() {
        guest()
        val id = trip(budgetPaise = 4_000_000)
        Cloud.setArchived(liveTrip(id).trip!!, true, uid)
        tapIcon("Open Goa")
        see("This trip is archived and read-only.")
        tap("Edit")
        see("Trip details")
        see("This trip is archived, so its details cannot be changed. Reopen it first.")
        see("₹40,000")
        // The archived trip's details still show its budget but offer no Save.
        assertFalse(has("Save"))
    }
}
