package com.ixvonex.tripmate.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixvonex.tripmate.Live
import com.ixvonex.tripmate.Made
import com.ixvonex.tripmate.Prefs
import com.ixvonex.tripmate.featuredTrip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Navigation plus the app-wide UI channels: the toast and the busy flag that
 * locks controls while a write is in flight.
 */
class Ui(
    val context: Context,
    val activity: Activity,
    val scope: CoroutineScope
) {
    /**
     * Never empty: back and home keep one page, and leaveTrip puts Home back if it removed them
     * all.
     */
    val stack: SnapshotStateList<Page> = mutableStateListOf(Page.Home)
    // Slide direction of the most recent navigation, for the page's enter animation.
    var forward by mutableStateOf(true); private set
    // What runs when a backup file is picked.
    var onFilePicked: ((String?) -> Unit)? = null

    /** The tab last used per trip, keyed by trip id. */
    val tripTab = HashMap<String, String>()

    /**
     * Seeded once from Prefs; setting it here does not write it back.
     */
    var name by mutableStateOf(Prefs.name(context))

    var toast by mutableStateOf<String?>(null); private set
    var toastBad by mutableStateOf(false); private set
    /** An optional tappable action on the current toast. */
    var toastAction by mutableStateOf<Pair<String, () -> Unit>?>(null); private set
    /**
     * The pending hide for the current toast, cancelled when a new toast replaces it so the old
     * timer can't clear the new message early.
     */
    private var toastJob: Job? = null

    /** A freshly made item held open for review. */
    var offered by mutableStateOf<Made?>(null)

    /** While non-null, writes are in flight and controls are locked. */
    var busy by mutableStateOf<String?>(null)

    /** The current page — the top of the back stack. */
    val page: Page get() = stack.last()

    /**
     * Push a page; Back returns to the one under it.
     */
    fun go(p: Page) {
        forward = true
        stack.add(p)
    }

    /** Step back one page. */
    fun back() {
        // The last page is never popped, so Back on the root does nothing.
        if (stack.size > 1) {
            forward = false
            stack.removeAt(stack.lastIndex)
        }
    }

    /**
     * Return to Home, clearing everything that sat above it.
     */
    fun home() {
        forward = false
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
        // A tab page at the bottom is replaced with Home, so Home is always the root afterwards.
        if (stack[0] != Page.Home) stack[0] = Page.Home
    }

    /**
     * Landing on a tab forgets what you went *through* to reach it: the tab
     * becomes the only page on the stack.
     */
    fun tab(p: Page) {
        forward = true
        stack.clear()
        stack.add(p)
    }

    /**
     * Swap the top page in place, so Back skips the page being replaced.
     */
    fun replace(p: Page) {
        forward = true
        // Reuses the top slot, so stack size stays the same.
        stack[stack.lastIndex] = p
    }

    /** Drop every page for a trip you've left. Works past one page deep: if you
     * went to People from History, both are gone. */
    fun leaveTrip(tripId: String) {
        // Removes matching pages at any depth, not only the top, and keeps the order of the rest.
        stack.removeAll { tripOf(it) == tripId }
        if (stack.isEmpty()) stack.add(Page.Home)
    }

    /** The trip a page belongs to, if any — for removing a whole chain at once. */
    private fun tripOf(p: Page): String? = when (p) {
        is Page.Trip -> p.id
        is Page.Expense -> p.tripId
        is Page.Kitty -> p.tripId
        is Page.Settle -> p.tripId
        is Page.People -> p.tripId
        is Page.History -> p.tripId
        is Page.Summary -> p.tripId
        is Page.Join -> p.tripId
        is Page.EditTrip -> p.tripId
        is Page.Fuel -> p.tripId
        is Page.Memories -> p.tripId
        is Page.Plan -> p.tripId
        is Page.Places -> p.tripId
        is Page.Replay -> p.tripId
        else -> null
    }

    /**
     * A new message cancels the old timer and starts its own: 8 seconds with an action, 2.8
     * without.
     */
    fun say(msg: String, bad: Boolean = false, action: Pair<String, () -> Unit>? = null) {
        toast = msg; toastBad = bad; toastAction = action
        toastJob?.cancel()
        // With a button on it, keep it up longer so it can be reached.
        toastJob = scope.launch { delay(if (action != null) 8000 else 2800); toast = null; toastAction = null }
    }

    /** Hold a freshly-made item open for review. */
    fun offer(made: Made) { offered = made }

    /**
     * Run a write with the whole screen locked, surfacing failures as a toast
     * rather than letting them vanish.
     */
    fun work(label: String, block: suspend () -> Unit) {
        scope.launch {
            // Set inside the coroutine, so the lock begins when the block starts running.
            busy = label
            try {
                block()
            } catch (e: Exception) {
                // Show a readable message rather than the raw error.
                say(friendly(e), bad = true)
            } finally {
                // Cleared on success and failure; a cancellation, not caught here, still clears
                // it.
                busy = null
            }
        }
    }

    // --- File pickers --------------------------------------------------------

    fun pickBackupFile(then: (String?) -> Unit) {
        onFilePicked = then
        // Does nothing when no launcher is set, but the callback stays stored.
        openLauncher?.invoke()
    }

    /** The + button — opens Add Expense on the featured visible trip, or New Trip
     * when there is no such trip you belong to that isn't archived. */
    fun quickAdd(uid: String) {
        // Hidden trips are filtered out before choosing, so the featured trip is picked among
        // visible ones only.
        val here = featuredTrip(Live.home(uid).trips.filter { it.id !in Live.home(uid).hidden })
            ?.takeIf { it.meId(uid) != null && !it.archived }
        if (here != null) go(Page.Expense(here.id, null)) else go(Page.NewTrip)
    }

    // Launchers handed in from outside; pickBackupFile drives the open one.
    internal var openLauncher: (() -> Unit)? = null
    internal var saveLauncher: ((Made) -> Unit)? = null
}
