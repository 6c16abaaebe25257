/*
 * Pairs an ok flag and hint text with splits, which may be null.
 */
package com.ixvonex.tripmate

data class SplitResult(val ok: Boolean, val hint: String, val splits: List<Split>?)
