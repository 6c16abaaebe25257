/*
 * Pairs an id with a paise amount and a nullable budget.
 */
package com.ixvonex.tripmate

data class CatSpend(val id: String, val paise: Long, val budget: Long?)
