/*
 * Covers the first-run path: splash and onboarding pages lead to the sign-in choice, and a guest
 * sign-in leaves an anonymous Firebase user and a saved name.
 */
package com.ixvonex.tripmate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GateTest : AppTest() {
    @Test fun startGoesThroughSplashAndOnboardingToSignIn() {
        see("Plan your journey.")
        tap("Next")
        see("Track every expense.")
        tap("Skip")
        see("Remember every moment.")
        tap("Let’s create your first trip")
        see("Skip — use as guest")
        assertTrue(Prefs.onboarded(app.activity))
    }

    @Test fun guestSignsInAndGivesAName() {
        guest("Asha")
        assertTrue(Cloud.user!!.isAnonymous)
        assertEquals("Asha", Prefs.name(app.activity))
    }
}
