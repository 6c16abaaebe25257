package com.ixvonex.tripmate

// ── Memories: a moment on a trip with a title, date, note and photos ──
data class Memory(
    val id: String, val kind: String, val dateISO: String, val title: String,
    val text: String, val photos: List<String>, val createdAt: Long,
)
