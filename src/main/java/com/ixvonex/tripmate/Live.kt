package com.ixvonex.tripmate

/**
 * The one place that decides which live listeners are open: one per trip, and one home listener
 * for the current user.
 */
object Live {
    private var home: LiveHome? = null
    private val trips = HashMap<String, LiveTrip>()

    /**
     * start is called on every lookup, so a listener stopped elsewhere is reopened by the next
     * call.
     */
    fun trip(id: String): LiveTrip = trips.getOrPut(id) { LiveTrip(id) }.also { it.start() }

    /** Reuses the home listener for the same user; a different user replaces it. */
    fun home(uid: String): LiveHome {
        val current = home
        return if (current != null && current.uid == uid) current
        else LiveHome(uid).also {
            // The old user's listener is stopped before the new one is stored, so only one home
            // listener stays open.
            current?.stop()
            home = it
            it.start()
        }
    }

    fun forget(id: String) {
        // Stops only a known trip; an unknown id does nothing.
        trips.remove(id)?.stop()
    }

    /** Stops every open listener. */
    fun stopAll() {
        trips.values.forEach(LiveTrip::stop)
        trips.clear()
        home?.stop()
        home = null
    }
}
