/*
 * Compares comments by createdAt alone, so equal createdAt values return zero.
 */
package com.ixvonex.tripmate

import java.util.Comparator

/** Oldest-first ordering for comments. */
class CommentCreatedAtAsc : Comparator<Comment> {
    override fun compare(a: Comment, b: Comment): Int = compareValues(a.createdAt, b.createdAt)
}
