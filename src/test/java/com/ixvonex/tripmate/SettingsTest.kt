/*
 * Signs in as a guest and taps options on the More and Settings screens. After each tap it checks
 * that the choice was written to Prefs. For theme and date style it also checks that the app-wide
 * C and Texts state follow the new value.
 */
package com.ixvonex.tripmate

import com.ixvonex.tripmate.ui.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    /** Job 25: theme on More, then date style, reminder hour, kinds and reminders off in Settings. */
    @Test fun settingsChangesAreStored() {
        guest()
        val ctx = app.activity
        tap("More")
        tap("Dark")
        assertEquals("dark", Prefs.theme(ctx))
        // C.dark is polled for up to five seconds before C.mode is read.
        app.waitUntil(5_000) { C.dark }
        assertEquals("dark", C.mode)

        tap("Settings")
        tap("Month first")
        assertEquals("mdy", Prefs.dateStyle(ctx))
        assertEquals("mdy", Texts.style)

        tap("They arrive at")
        tap("6 pm")
        assertEquals(18, Prefs.nudgeHour(ctx))
        see("6 pm")

        tap("Budget running out")
        assertEquals(setOf("countdown", "brief", "settle", "memory"), Prefs.nudgeKinds(ctx))

        assertTrue(Prefs.nudges(ctx))
        tap("Gentle reminders")
        assertFalse(Prefs.nudges(ctx))
        gone("They arrive at")
    }
}
