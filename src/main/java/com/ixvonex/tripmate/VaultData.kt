package com.ixvonex.tripmate

// The trip vault: memories and docs.
data class VaultData(
    val memories: List<Memory> = emptyList(),
    val docs: List<TripDoc> = emptyList(),
)
