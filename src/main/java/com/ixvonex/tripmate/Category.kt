package com.ixvonex.tripmate

// ─── Models ────────────────────────────────────────────────────────────────
data class Category(val id: String, val label: String, val short: String, val icon: String, val pick: Int)
