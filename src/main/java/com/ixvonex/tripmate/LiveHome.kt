/*
 * Keeps two Firestore snapshot listeners open for one user, a query for trips whose memberUids
 * contains the uid and that user's own document, and exposes what they deliver as Compose state
 * that only those listeners write. stop removes both, and start can then open them again.
 */
package com.ixvonex.tripmate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.firebase.firestore.ListenerRegistration

/**
 * The signed-in user's trips and their own settings doc, kept live.
 */
class LiveHome(val uid: String) {
    var trips: List<Trip> by mutableStateOf(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    /** A network problem, not an empty account. */
    var offlineProblem by mutableStateOf(false)
        private set
    /** From users/{uid}. */
    var upiId by mutableStateOf<String?>(null)
        private set
    var hidden by mutableStateOf<Set<String>>(emptySet())
        private set

    private val regs = ArrayList<ListenerRegistration>()

    fun start() {
        // Registered listeners mean start already ran, so repeat calls add no duplicates.
        if (regs.isNotEmpty()) return
        regs += Cloud.db.collection("trips")
            .whereArrayContains("memberUids", uid)
            .addSnapshotListener { snap, err ->
                if (snap != null) {
                    // Newest first; a document with null data is read as an empty map.
                    trips = snap.documents
                        .map { Read.trip(it.id, it.data ?: emptyMap()) }
                        .sortedByDescending { it.createdAt }
                    loading = false
                    offlineProblem = false
                } else {
                    // A failed query leaves the last trips list in place.
                    offlineProblem = true
                    loading = false
                }
            }
        regs += Cloud.db.collection("users").document(uid)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                upiId = snap.getString("upiId")
                // Non-string entries are dropped; a missing or non-list field gives an empty set.
                hidden = (snap.get("hiddenTrips") as? List<*>)
                    .orEmpty().filterIsInstance<String>().toSet()
            }
    }

    fun stop() {
        regs.forEach { it.remove() }
        // Clearing lets a later start register again.
        regs.clear()
    }
}
