package com.ixvonex.tripmate

/**
 * Reserved id for the shared kitty, kept apart from participant ids.
 */
const val KITTY = "KITTY"
