package com.ixvonex.tripmate.ui

/**
 * Application destinations ("pages").
 */
sealed interface Page {
    /**
     * Argument-free pages are data objects: each is a single instance, equality is identity, and
     * toString gives the bare name. Because Page is sealed, a when over it covers every page
     * without an else branch, and adding a page makes such whens fail to compile until handled.
     */
    data object Home : Page
    data object Trips : Page
    data object Search : Page
    data object Insights : Page
    data object More : Page
    data object Profile : Page
    data object Settings : Page

    /** Edit trip details. */
    data class EditTrip(val tripId: String) : Page

    /** A single trip's hub; [tab] selects the section shown first. */
    data class Trip(val id: String, val tab: String = "overview") : Page

    /**
     * Record or edit an expense. A null [expenseId] creates a new entry, optionally with a
     * preselected [category].
     */
    data class Expense(
        val tripId: String,
        val expenseId: String?,
        val category: String? = null,
    ) : Page

    /** Places recorded for one trip. */
    data class Places(val tripId: String) : Page
    /** Planning page for one trip. */
    data class Plan(val tripId: String) : Page
    /** Fuel entry page for one trip. */
    data class Fuel(val tripId: String) : Page
    /** History of one trip's entries. */
    data class History(val tripId: String) : Page
    /** Memories of one trip. */
    data class Memories(val tripId: String) : Page
    /** Summary of one trip. */
    data class Summary(val tripId: String) : Page
    /** Balances and settle-up payments for one trip. */
    data class Settle(val tripId: String) : Page
    /** Shared kitty of one trip. */
    data class Kitty(val tripId: String) : Page
    /** People taking part in one trip. */
    data class People(val tripId: String) : Page
    /** Replay of one trip. */
    data class Replay(val tripId: String) : Page
    /** Join page for a shared trip. */
    data class Join(val tripId: String) : Page

    /**
     * Creating a trip takes no trip id, unlike the per-trip pages below, so this page can be
     * opened before any trip exists.
     */
    data object NewTrip : Page
}
