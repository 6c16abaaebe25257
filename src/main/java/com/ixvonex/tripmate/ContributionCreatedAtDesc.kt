package com.ixvonex.tripmate

import java.util.Comparator

/** Newest-first ordering for the contributions list. */
class ContributionCreatedAtDesc : Comparator<Contribution> {
    /**
     * Arguments are swapped so larger createdAt values sort first, giving newest-first order.
     */
    override fun compare(a: Contribution, b: Contribution): Int = compareValues(b.createdAt, a.createdAt)
}
