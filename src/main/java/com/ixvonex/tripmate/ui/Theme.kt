/*
 * Builds the app's Material 3 theme. It declares two variable-font families once. TripMateTheme
 * then reads C.dark to choose the dark or light color scheme, swaps the font family on six
 * typography styles and wraps the given content.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.ixvonex.tripmate.R

/**
 * Each entry registers the same font resource at one weight, so this family only offers weights
 * 600 to 800.
 */
val Display = FontFamily(
    variable(R.font.bricolage, 600),
    variable(R.font.bricolage, 700),
    variable(R.font.bricolage, 800),
)

val Body = FontFamily(
    variable(R.font.jakarta, 400),
    variable(R.font.jakarta, 500),
    variable(R.font.jakarta, 600),
    variable(R.font.jakarta, 700),
)

/**
 * Passing the weight both as the matching FontWeight and as the variation axis makes the single
 * file draw at the weight it was chosen for. For example, 700 is both matched and rendered bold.
 */
private fun variable(id: Int, weight: Int) =
    Font(id, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))

@Composable
fun TripMateTheme(content: @Composable () -> Unit) {
    val dark = C.dark
    val scheme = if (dark) {
        darkColorScheme(
            primary = C.navy, onPrimary = Color(0xFF0D111C),
            secondary = C.coral,
            background = C.bg, onBackground = C.ink,
            surface = C.card, onSurface = C.ink,
            surfaceVariant = C.card2, onSurfaceVariant = C.muted,
            error = C.red, outline = C.line,
        )
    } else {
        lightColorScheme(
            primary = C.navy, onPrimary = Color.White,
            secondary = C.coral, onSecondary = Color.White,
            background = C.bg, onBackground = C.ink,
            surface = C.card, onSurface = C.ink,
            surfaceVariant = C.card2, onSurfaceVariant = C.muted,
            error = C.red, outline = C.line,
        )
    }
    // Typography is read from the enclosing theme before overriding, so only the font family of
    // these six styles changes while their sizes stay.
    val base = MaterialTheme.typography
    MaterialTheme(
        colorScheme = scheme,
        typography = base.copy(
            headlineSmall = base.headlineSmall.copy(fontFamily = Display),
            titleLarge = base.titleLarge.copy(fontFamily = Display),
            bodyLarge = base.bodyLarge.copy(fontFamily = Body),
            bodyMedium = base.bodyMedium.copy(fontFamily = Body),
            bodySmall = base.bodySmall.copy(fontFamily = Body),
            labelLarge = base.labelLarge.copy(fontFamily = Body),
        ),
        content = content,
    )
}
