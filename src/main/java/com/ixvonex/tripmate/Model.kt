/*
 * Holds the fixed expense categories, the plan and place kinds as pairs of short keys and labels,
 * and a category lookup by id.
 */
package com.ixvonex.tripmate

// ── Domain ──────────────────────────────────────────────────────────────────
val CATEGORIES = listOf(
    Category("stay", "Hotel", "Hotel", "🏨", 3), Category("food", "Food", "Food", "🍽️", 1),
    Category("travel", "Transport", "Transport", "🚕", 4), Category("fuel", "Fuel", "Fuel", "⛽", 2),
    Category("tickets", "Tickets", "Tickets", "🎟️", 5), Category("drinks", "Drinks", "Drinks", "🥤", 0),
    Category("shopping", "Shopping", "Shopping", "🛍️", 6), Category("toll", "Toll", "Toll", "🛣️", 7),
    Category("coffee", "Coffee", "Coffee", "☕", 8), Category("fun", "Entertainment", "Fun", "🎉", 9),
    Category("medical", "Medical", "Medical", "🩺", 10), Category("phone", "Communication", "Phone", "📱", 11),
    Category("misc", "Other", "Other", "📦", 12),
)
// Quick-pick categories (pick > 0), in pick order.
val PICK_CATEGORIES = CATEGORIES.filter { it.pick > 0 }.sortedBy { it.pick }

val PLAN_KINDS = listOf(
    "drive" to "Travel", "sight" to "See", "food" to "Eat", "stay" to "Stay", "other" to "Other",
)
val PLACE_KINDS = listOf(
    "see" to "See", "eat" to "Eat", "stay" to "Stay", "shop" to "Shop", "other" to "Other",
)

/**
 * Unknown ids fall back to the last entry, so category("xyz") returns the "misc" category labelled
 * Other.
 */
fun category(id: String) = CATEGORIES.firstOrNull { it.id == id } ?: CATEGORIES.last()
