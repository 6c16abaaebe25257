/*
 * Holds the amount and participant ids plus per-participant value maps, each defaulting to empty.
 */
package com.ixvonex.tripmate

data class SplitDraft(
    val type: SplitType,
    val amountPaise: Long,
    val participantIds: List<String>,
    val exactPaise: Map<String, Long> = emptyMap(),
    val percent: Map<String, Double> = emptyMap(),
    val shares: Map<String, Double> = emptyMap(),
    val adjustmentPaise: Map<String, Long> = emptyMap(),
)
