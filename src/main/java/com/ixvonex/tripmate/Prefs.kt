package com.ixvonex.tripmate

import android.content.Context

object Prefs {
    private fun p(c: Context) = c.getSharedPreferences("tripmate", Context.MODE_PRIVATE)

    fun name(c: Context): String = p(c).getString("name", "") ?: ""
    fun setName(c: Context, n: String) = p(c).edit().putString("name", n.trim()).apply()
    /**
     * Keyed by trimmed, lowercased description, so "Taxi " and "taxi" share one remembered
     * category.
     */
    fun lastCategory(c: Context, desc: String): String? = p(c).getString("lastcat:${desc.trim().lowercase()}", null)
    fun setLastCategory(c: Context, desc: String, cat: String) =
        p(c).edit().putString("lastcat:${desc.trim().lowercase()}", cat).apply()

    /**
     * Returns the saved group only while the set of active participants is unchanged (order
     * ignored); otherwise null so a stale group is never offered.
     */
    fun usualGroup(c: Context, tripId: String, activeIds: List<String>): List<String>? {
        val r = p(c).getString("usual:$tripId", null) ?: return null
        // Stored as "ids|activeIds"; a value with no '|' yields an empty active part, so it only
        // matches when no participant is active.
        val (ids, active) = r.split('|').let { (it.getOrElse(0) { "" }) to (it.getOrElse(1) { "" }) }
        if (active.split(',').filter { it.isNotEmpty() }.toSet() != activeIds.toSet()) return null
        return ids.split(',').filter { it.isNotEmpty() }.ifEmpty { null }
    }

    fun setUsualGroup(c: Context, tripId: String, ids: List<String>, activeIds: List<String>) =
        p(c).edit().putString("usual:$tripId", ids.joinToString(",") + "|" + activeIds.joinToString(",")).apply()

    fun theme(c: Context): String = p(c).getString("theme", "system") ?: "system"
    fun setTheme(c: Context, v: String) = p(c).edit().putString("theme", v).apply()

    fun onboarded(c: Context): Boolean = p(c).getBoolean("onboarded", false)
    fun setOnboarded(c: Context) = p(c).edit().putBoolean("onboarded", true).apply()

    fun dateStyle(c: Context): String = p(c).getString("dateStyle", "dmy") ?: "dmy"
    fun setDateStyle(c: Context, v: String) = p(c).edit().putString("dateStyle", v).apply()

    fun nudges(c: Context): Boolean = p(c).getBoolean("nudges", true)
    fun setNudges(c: Context, on: Boolean) = p(c).edit().putBoolean("nudges", on).apply()
    fun nudgeHour(c: Context): Int = p(c).getInt("nudgeHour", 8)
    /**
     * Hours outside 0..23 are clamped, e.g. 25 is stored as 23.
     */
    fun setNudgeHour(c: Context, h: Int) = p(c).edit().putInt("nudgeHour", h.coerceIn(0, 23)).apply()

    // Nudge kinds with their labels, in display order.
    val NUDGE_KINDS = listOf(
        "countdown" to "Countdown to a trip",
        "brief"     to "The day's brief while you travel",
        "budget"    to "Budget running out",
        "settle"    to "Payments still to settle",
        "memory"    to "On this day, a year ago",
    )
    private val ALL_KINDS = NUDGE_KINDS.map { it.first }.toSet()

    // Each nudge kind can be switched off on its own. Until anything is
    // stored, every kind is on.
    fun nudgeKinds(c: Context): Set<String> = p(c).getStringSet("nudgeKinds", null) ?: ALL_KINDS
    // Whether the notification permission has already been asked for.
    fun askedNotify(c: Context): Boolean = p(c).getBoolean("askedNotify", false)
    fun setAskedNotify(c: Context) = p(c).edit().putBoolean("askedNotify", true).apply()
    fun setNudgeKind(c: Context, kind: String, on: Boolean) {
        // Starts from the current effective set, so the first toggle writes out every other kind
        // as on.
        val cur = nudgeKinds(c).toMutableSet()
        if (on) cur.add(kind) else cur.remove(kind)
        p(c).edit().putStringSet("nudgeKinds", cur).apply()
    }

    // Keys of nudges that have already been shown.
    // Each is stored as "<ms shown>|<key>"; keys stored before that carry no time.
    fun said(c: Context, key: String): Boolean =
        (p(c).getStringSet("said", emptySet()) ?: emptySet()).any { it.substringAfter('|') == key }
    /**
     * A copy is written back because the set returned by getStringSet must not be modified in
     * place.
     */
    fun setSaid(c: Context, key: String) {
        val cur = (p(c).getStringSet("said", emptySet()) ?: emptySet()).toMutableSet()
        cur.add("${System.currentTimeMillis()}|$key")
        // Keep the set bounded: past 200 keys, trim it down to the 120 shown last.
        val trimmed = if (cur.size > 200) cur.sortedBy { it.substringBefore('|').toLongOrNull() ?: 0L }.takeLast(120).toSet() else cur
        p(c).edit().putStringSet("said", trimmed).apply()
    }

    /** Clears everything except theme, onboarding and date style. */
    fun clear(c: Context) {
        // Values are read before clear() so they can be written back in the same edit.
        val th = theme(c); val ob = onboarded(c); val ds = dateStyle(c)
        p(c).edit().clear().putString("theme", th).putBoolean("onboarded", ob).putString("dateStyle", ds).apply()
    }
}
