/*
 * Acts as a content-type function that returns null for every item, null included.
 */
package com.ixvonex.tripmate.ui

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
