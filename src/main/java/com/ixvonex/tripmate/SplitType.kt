/*
 * Gives each split kind a lowercase string key.
 */
package com.ixvonex.tripmate

enum class SplitType(val key: String) {
    EQUAL("equal"), EXACT("exact"), PERCENT("percent"), SHARES("shares"), ADJUSTMENT("adjustment");
    /**
     * A null or unmatched key falls back to EQUAL, so of("x") gives EQUAL.
     */
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: EQUAL }
}
