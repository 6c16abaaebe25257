package com.ixvonex.tripmate

import java.util.Comparator

/** Newest-first ordering for the settlements list. */
class SettlementCreatedAtDesc : Comparator<Settlement> {
    /**
     * Swapping b and a reverses natural order, so later createdAt values come first.
     */
    override fun compare(a: Settlement, b: Settlement): Int = compareValues(b.createdAt, a.createdAt)
}
