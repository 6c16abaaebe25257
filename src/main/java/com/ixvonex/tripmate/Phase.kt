/*
 * Four fixed phases, where declaration order sets each constant's ordinal and comparison order.
 */
package com.ixvonex.tripmate

enum class Phase { UPCOMING, ACTIVE, DONE, UNDATED }
