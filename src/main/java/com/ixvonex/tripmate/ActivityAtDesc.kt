/*
 * Orders activities by descending at, comparing b before a.
 */
package com.ixvonex.tripmate

import java.util.Comparator

class ActivityAtDesc : Comparator<Activity> {
    override fun compare(a: Activity, b: Activity): Int = compareValues(b.at, a.at)
}
