/*
 * Turns an index into the non-null `key(items[index])`, and out-of-range indexes throw.
 */
package com.ixvonex.tripmate.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
