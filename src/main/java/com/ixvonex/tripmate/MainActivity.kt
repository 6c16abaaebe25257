/*
 * Runs startup setup and applies saved theme and date-style settings, then hosts the Compose UI
 * with two observable states filled from intents. readLink takes a join code from the link path
 * and readTrip builds "<tripId>|<tab>" from extras; both run on a fresh start and on each new
 * intent. The theme mode picks dark or light and falls back to the system, and the system bars are
 * restyled whenever that choice changes.
 */
package com.ixvonex.tripmate

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import com.ixvonex.tripmate.ui.C
import com.ixvonex.tripmate.ui.TripMateApp
import com.ixvonex.tripmate.ui.TripMateTheme

class MainActivity : ComponentActivity() {
    // Join code taken from an incoming …/join/<code> link.
    private val joinLink = mutableStateOf<String?>(null)
    // Trip to open, as "<tripId>|<tab>".
    private val openTrip = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cloud.init(this)
        C.mode = Prefs.theme(this)   // apply the remembered theme
        Texts.style    = Prefs.dateStyle(this)
        Nudges.channels(this)
        Nudges.schedule(this)
        // Intents are read only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) { readLink(intent); readTrip(intent) }
        setContent {
            // The chosen theme mode overrides the system setting.
            val system = isSystemInDarkTheme()
            // For example, "dark" forces dark even under a light system theme, while any other
            // value follows the system.
            val dark = when (C.mode) { "dark" -> true; "light" -> false; else -> system }
            if (C.dark != dark) C.dark = dark
            // Edge-to-edge with the system bars styled to match the theme.
            LaunchedEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            TripMateTheme { TripMateApp(this, joinLink, openTrip) }
        }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); readLink(intent); readTrip(intent) }

    private fun readLink(intent: Intent?) {
        val path = intent?.data?.path ?: return
        // For example, "/join/AB12x" yields "AB12x", and "/join/ab-12" yields "ab" because
        // matching stops at the first non-alphanumeric character; any other path leaves joinLink
        // unchanged.
        Regex("^/join/([A-Za-z0-9]+)").find(path)?.groupValues?.get(1)?.let { joinLink.value = it }
    }

    private fun readTrip(intent: Intent?) {
        intent?.getStringExtra("tripId")?.let {
            // For example, tripId "t9" with no tripTab gives "t9|overview".
            openTrip.value = it + "|" + (intent.getStringExtra("tripTab") ?: "overview")
            // Removing the extra keeps the trip from being opened again if this intent is read
            // later.
            intent.removeExtra("tripId")
        }
    }
}
