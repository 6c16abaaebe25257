package com.ixvonex.tripmate

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the real app: MainActivity over Cloud and the in-memory stand-ins, each test starting from an
 * empty store with nobody signed in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Order 0 runs before the compose rule starts the activity, so the activity always meets a
     * cleared store and no user.
     */
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() {
            // Live listeners are stopped before signing out and clearing the store.
            Live.stopAll()
            FirebaseAuth.getInstance().signOut()
            FirebaseFirestore.getInstance().clearPersistence()
            // FileProvider caches its roots statically, while each Robolectric test has its own cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Throws when nobody is signed in.
     */
    val uid: String get() = Cloud.uid!!

    fun has(text: String, substring: Boolean = false) =
        app.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun see(text: String, substring: Boolean = false, timeout: Long = 5_000) =
        app.waitUntil(timeout) { has(text, substring) }

    fun gone(text: String, substring: Boolean = false) = app.waitUntil(5_000) { !has(text, substring) }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        see(text, substring)
        // When several nodes match, the first one is used.
        return app.onAllNodesWithText(text, substring = substring)[0]
    }

    fun tap(text: String, substring: Boolean = false) {
        // Scrolling fails for nodes outside a scroll container; that failure is ignored and the
        // click still runs.
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    fun tapIcon(description: String) {
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithContentDescription(description)[0].apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    /** Types into the n-th text field on screen (0 is the first). */
    fun type(text: String, field: Int = 0) {
        app.waitUntil(5_000) { app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > field }
        // Replacement overwrites any text already in the field; typeInto appends instead.
        app.onAllNodes(hasSetTextAction())[field].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
        app.waitForIdle()
    }

    /** Types into the text field that shows [label] (its placeholder or label). */
    fun typeInto(label: String, text: String) {
        app.waitUntil(5_000) { app.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
            .apply { runCatching { performScrollTo() } }.performTextInput(text)
        app.waitForIdle()
    }

    /** A fresh guest through onboarding, sign-in and the name screen, landing on Home. */
    fun guest(name: String = "Asha") {
        tap("Skip")
        tap("Let’s create your first trip")
        tap("Skip — use as guest")
        see("Welcome to TripMate")
        type(name)
        tap("Start")
        // Waits until the name screen has left, so callers start on Home with a uid.
        app.waitUntil(5_000) { Cloud.uid != null && !has("Welcome to TripMate") }
    }

    /** A trip made through Cloud, as the trip creator makes it, for jobs that start from a trip. */
    fun trip(name: String = "Goa", guests: List<String> = listOf("Ravi", "Meera"), budgetPaise: Long? = null,
             start: String? = "2026-12-20", end: String? = "2026-12-24"): String = runBlocking {
        // The creator's name comes from Prefs, as the name screen stored it.
        Cloud.createTrip(Cloud.NewTrip(name, start, end, name, budgetPaise, null, guests), uid, Prefs.name(app.activity))
    }.also { app.waitForIdle() }

    /**
     * Returns only once the trip has loaded, so callers may use trip!!.
     */
    fun liveTrip(id: String) = Live.trip(id).also { app.waitForIdle(); app.waitUntil(5_000) { it.trip != null } }

    /** An expense paid by the trip's first traveller and split equally among the active ones, saved through Cloud. */
    fun spend(tripId: String, description: String, paise: Long, category: String = "food",
              date: String = LocalDate.now().toString()): String {
        val live = liveTrip(tripId)
        val ps = live.trip!!.active.map { it.id }
        // The first active traveller pays the whole amount; the split covers every active
        // traveller.
        val id = Cloud.saveExpense(tripId, null, Write.expenseData(description, category, date, paise, false,
            listOf(Payer(ps[0], paise)), "equal", Money.splitEqual(paise, ps)), uid)
        app.waitForIdle()
        // Returns only after the live listener has delivered the saved expense.
        app.waitUntil(5_000) { live.expenses.any { it.id == id } }
        return id
    }
}
