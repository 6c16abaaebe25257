/*
 * Keeps one trip's Firestore data live by listening to the trip document and four of its
 * sub-collections, mapping each snapshot through Read into Compose state. start() fills regs with
 * the core listeners, and startPlan() fills planRegs with the itinerary and places listeners, so
 * plan data can fail or be retried on its own. A permission-denied error on a core listener sets
 * denied and schedules a retry on the main thread, which removes and re-adds the listeners. stop()
 * removes both sets, and restart() also clears the retry count and flags.
 */
package com.ixvonex.tripmate

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

/** Owns one trip's snapshot listeners and exposes their results as Compose state. */
class LiveTrip(val id: String) {
    var trip: Trip? by mutableStateOf(null)
        private set
    var expenses: List<Expense> by mutableStateOf(emptyList())
        private set
    var contributions: List<Contribution> by mutableStateOf(emptyList())
        private set
    var settlements: List<Settlement> by mutableStateOf(emptyList())
        private set
    var activity: List<Activity> by mutableStateOf(emptyList())
        private set
    var loading: Boolean by mutableStateOf(true)
        private set
    var denied: Boolean by mutableStateOf(false)
        private set
    var missing: Boolean by mutableStateOf(false)
        private set
    /** Plan lists come from their own sub-collections, listened to separately. */
    var plan: List<PlanItem> by mutableStateOf(emptyList())
        private set
    var places: List<Place> by mutableStateOf(emptyList())
        private set
    /** Set when reading a plan sub-collection is denied. */
    var planBlocked: Boolean by mutableStateOf(false)
        private set
    private val regs = mutableListOf<ListenerRegistration>()
    private val planRegs = mutableListOf<ListenerRegistration>()

    /**
     * Null until the trip document has been read and exists, even if some sub-collection lists
     * have already arrived.
     */
    val bundle: TripBundle? get() = trip?.let { TripBundle(it, expenses, contributions, settlements, activity) }

    /* Bounded, backed-off recovery when reads on the trip are denied.
       Backoff doubles (1.5s -> 60s cap) and stops after 7 attempts. */
    private val main = Handler(Looper.getMainLooper())
    private var retries = 0
    private var retryPending = false

    private fun scheduleRetry() {
        if (retryPending || retries >= 7) return
        retryPending = true
        // Shifting left by retries doubles the delay on each attempt: 0 gives 1500 ms, 2 gives
        // 6000 ms and 5 gives 48000 ms, while 6 would give 96000 ms and is capped at 60000 ms.
        // After the seventh scheduled retry, retries is 7 and the check above blocks any further
        // retry.
        val delayMs = minOf(60_000L, 1_500L shl retries)
        retries++
        main.postDelayed({
            retryPending = false
            // If stop() ran while the retry was waiting, regs is empty and nothing restarts. Plan
            // listeners are restored only if they were running before.
            if (regs.isNotEmpty()) {
                val hadPlan = planRegs.isNotEmpty()
                stop()
                start()
                if (hadPlan) startPlan()
            }
        }, delayMs)
    }

    fun start() {
        // Calling this again while the core listeners are registered does nothing, so listeners
        // are never added twice.
        if (regs.isNotEmpty()) return
        val doc = Cloud.tripRef(id)
        regs += doc.addSnapshotListener { snap, err ->
            if (snap == null) { handleFailure(err); return@addSnapshotListener }
            // Only an existing document clears denied. A missing document leaves denied as it was.
            if (snap.exists()) { trip = Read.trip(snap.id, snap.data ?: emptyMap()); missing = false; denied = false }
            else { trip = null; missing = true }
            // A server answer re-arms the backoff; cache replays don't.
            if (!snap.metadata.isFromCache) retries = 0
            loading = false
        }
        regs += doc.collection("expenses").addSnapshotListener { snap, err ->
            if (snap == null) { handleFailure(err); return@addSnapshotListener }
            expenses = Read.sortExpenses(snap.documents.map { Read.expense(it.id, it.data ?: emptyMap()) })
        }
        regs += doc.collection("kittyContributions").addSnapshotListener { snap, err ->
            if (snap == null) { handleFailure(err); return@addSnapshotListener }
            contributions = snap.documents.map { Read.contribution(it.id, it.data ?: emptyMap()) }.sortedByDescending { it.createdAt }
        }
        regs += doc.collection("settlements").addSnapshotListener { snap, err ->
            if (snap == null) { handleFailure(err); return@addSnapshotListener }
            settlements = snap.documents.map { Read.settlement(it.id, it.data ?: emptyMap()) }.sortedByDescending { it.createdAt }
        }
        regs += doc.collection("activity").addSnapshotListener { snap, err ->
            if (snap == null) return@addSnapshotListener  // failures here are ignored
            activity = snap.documents.map { Read.activity(it.id, it.data ?: emptyMap()) }.sortedByDescending { it.at }
        }
    }

    /**
     * Other errors, or a null error, only end loading. They neither set denied nor schedule a
     * retry.
     */
    private fun handleFailure(err: Exception?) {
        if (err is FirebaseFirestoreException &&
            err.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
            denied = true
            scheduleRetry()
        }
        loading = false
    }

    fun startPlan() {
        if (planRegs.isNotEmpty()) return
        val doc = Cloud.tripRef(id)
        planRegs += doc.collection("itinerary").addSnapshotListener { snap, err ->
            if (snap == null) {
                if (err is FirebaseFirestoreException &&
                    err.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) planBlocked = true
                return@addSnapshotListener
            }
            plan = Read.sortPlan(snap.documents.map { Read.plan(it.id, it.data ?: emptyMap()) })
            // Only a successful itinerary snapshot clears planBlocked. A successful places
            // snapshot leaves it set.
            planBlocked = false
        }
        planRegs += doc.collection("places").addSnapshotListener { snap, err ->
            if (snap == null) {
                if (err is FirebaseFirestoreException &&
                    err.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) planBlocked = true
                return@addSnapshotListener
            }
            // Sorting puts unvisited places (false) before visited ones, then newest first within
            // each group, because createdAt is negated.
            places = snap.documents.map { Read.place(it.id, it.data ?: emptyMap()) }
                .sortedWith(compareBy<Place>({ it.visited }, { -it.createdAt }))
        }
    }

    fun retryPlan() {
        // Plan listeners are removed and added again, while the core listeners stay in place.
        planRegs.forEach { it.remove() }
        planRegs.clear()
        // The flag is cleared before listening again, so the UI no longer shows the plan as
        // blocked unless a new denial sets it.
        planBlocked = false
        startPlan()
    }

    fun stop() {
        (regs + planRegs).forEach { it.remove() }
        regs.clear()
        planRegs.clear()
    }

    /** Reset for "Reload trip": drops all listeners and starts them again. */
    fun restart() {
        // Removing every listener first ensures that the start() guard below re-registers them.
        stop()
        retries = 0
        denied = false
        loading = true
        start()
        startPlan()
    }
}
