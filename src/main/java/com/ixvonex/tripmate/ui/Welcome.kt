package com.ixvonex.tripmate.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One welcome card; the icon may be null, tint is its tile colour and fg the icon colour.
 */
internal data class Welcome(
    val title: String,
    val body: String,
    val icon: ImageVector?,
    val tint: Color,
    val fg: Color
)
