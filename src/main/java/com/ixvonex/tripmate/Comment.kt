/*
 * Immutable comment record whose createdAt drives CommentCreatedAtAsc's oldest-first sort.
 */
package com.ixvonex.tripmate

data class Comment(val id: String, val authorUid: String, val text: String, val createdAt: Long)
