package com.ixvonex.tripmate

import java.util.Comparator

/** Oldest-first ordering for comments. */
class ListenCommentCreatedAtAsc : Comparator<Comment> {
    /**
     * Same oldest-first rule as CommentCreatedAtAsc; comments with equal createdAt compare equal.
     */
    override fun compare(a: Comment, b: Comment): Int = compareValues(a.createdAt, b.createdAt)
}
