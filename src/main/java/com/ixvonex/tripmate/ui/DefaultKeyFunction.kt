package com.ixvonex.tripmate.ui

object DefaultKeyFunction : (Any?) -> Any? {
    /**
     * Always returns null for any item.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
