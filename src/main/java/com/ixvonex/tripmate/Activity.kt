package com.ixvonex.tripmate

// Data models.

// Activity feed entry.
data class Activity(
    val id: String,
    val actorUid: String,
    val action: String,
    val targetType: String,
    val targetId: String?,
    val summary: String,
    val at: Long,
)
