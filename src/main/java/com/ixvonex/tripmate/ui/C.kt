/*
 * Holds theme colour tokens as getters that recompute on every read: each passes a light and a
 * night ARGB value to p, which returns the one matching dark. Because dark is Compose state,
 * composables that read any token recompose when it changes. scrim is the one token that ignores
 * the theme, and orange and orangeSoft only forward to the coral tokens.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// ── Theme-aware tokens ────────────────────────────────────────────────────
object C {
  /** Backed by mutableState so reads recompose when it changes. */
  var dark: Boolean by mutableStateOf(false)

  /** Theme mode, "system" by default. */
  var mode: String by mutableStateOf("system")

  // Picks the light or night value for the current theme.
  private fun p(light: Long, night: Long): Color = Color(if (dark) night else light)

  // surfaces
  val bg get() = p(0xFFF4F2ED, 0xFF0D111C)
  val card get() = p(0xFFFFFFFF, 0xFF161C2B)
  val card2 get() = p(0xFFEEEAE2, 0xFF1E2536)
  /**
   * line and track share the same night colour and differ only in light mode.
   */
  val line get() = p(0xFFE4E0D6, 0xFF262E41)
  val track get() = p(0xFFE7E3DA, 0xFF262E41)
  // text
  val ink get() = p(0xFF14182A, 0xFFEDF0F7)
  val ink2 get() = p(0xFF3A4052, 0xFFC9CFDC)
  val muted get() = p(0xFF5E6577, 0xFFA3AABB)
  val faint get() = p(0xFF8A90A0, 0xFF7A8296)
  // brand
  val navy get() = p(0xFF1D3C8F, 0xFF8EA6FF)
  val navySoft get() = p(0xFFE4E9F6, 0xFF1E2A4D)
  val navyInk get() = p(0xFF16307A, 0xFFC3D0FF)
  /**
   * Matches navy in light mode but is a deeper blue than navy at night, so filled shapes stay dark
   * enough for light text.
   */
  val navyFill get() = p(0xFF1D3C8F, 0xFF2A4AA8)
  val coral get() = p(0xFFEE6A3C, 0xFFFF8457)
  val coralSoft get() = p(0xFFFCE7DD, 0xFF3A2419)
  val coralInk get() = p(0xFFC94F22, 0xFFFFB293)
  val green get() = p(0xFF1E7A48, 0xFF4CC98A)
  val greenSoft get() = p(0xFFE1F3E8, 0xFF14301F)
  val red get() = p(0xFFB03434, 0xFFFF7A7A)
  val redSoft get() = p(0xFFF9E3E3, 0xFF3A1B1E)
  val amber get() = p(0xFF9A6512, 0xFFF0B452)
  val amberSoft get() = p(0xFFFBF0DA, 0xFF33280F)
  /**
   * Built directly rather than through p, so it stays the same translucent colour in both themes.
   */
  val scrim get() = Color(0xC70D111C)

  // aliases
  val orange get() = coral
  /**
   * Forwards through coralSoft's getter, so it follows the theme exactly as coralSoft does.
   */
  val orangeSoft get() = coralSoft
}
