package com.ixvonex.tripmate

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The daily tick posts the due notifications; tapping one opens its trip on its tab. */
class NudgeTickTest : AppTest() {
    @Test fun tickPostsDueNudgesAndTapOpensTripTab() {
        // Granted first so notifications can be posted on API levels that require this permission.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        guest("Asha")
        val today = LocalDate.now()
        // Goa began yesterday, so today is day 2. Its ₹1,000 budget meets the ₹1,200 dinner below,
        // so it is over budget.
        val goa = trip("Goa", budgetPaise = 100000, start = today.minusDays(1).toString(), end = today.plusDays(2).toString())
        // Starts three days out, so it gets the countdown.
        trip("Manali", start = today.plusDays(3).toString(), end = today.plusDays(5).toString())
        val ids = liveTrip(goa).trip!!.participants.map { it.id }
        Cloud.saveExpense(goa, null, Write.expenseData("Dinner", "food", today.toString(), 120000, false,
            listOf(Payer(ids[0], 120000)), "equal", Money.splitEqual(120000, ids)), uid)
        app.waitForIdle()

        // setPackage makes the broadcast explicit, so it reaches the app's own receiver.
        app.activity.sendBroadcast(Intent(Nudges.ACTION_DAILY).setPackage(app.activity.packageName))
        val nm = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // The broadcast is delivered on the main looper; the tick then runs on a background dispatcher.
        app.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); nm.allNotifications.size == 3 }
        // Keyed by the standard title extra.
        val titles = nm.allNotifications.associateBy { it.extras.getString("android.title") }
        assertEquals(setOf("Goa is over budget", "Day 2 of Goa", "Manali starts in 3 days"), titles.keys)
        // The over-budget key is recorded as said, which keeps it from being posted again.
        assertTrue(Prefs.said(app.activity, "over:$goa"))

        // The PendingIntent's saved intent is what a tap would deliver.
        val tap = shadowOf(titles.getValue("Goa is over budget").contentIntent).savedIntent
        assertEquals(goa, tap.getStringExtra("tripId"))
        // Delivered as a new intent to the running activity, as a notification tap would be.
        app.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, tap) }
        // The expenses tab: the spend and its "Expense" button, not the overview's quick actions.
        app.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); has("Dinner") && has("Expense") && !has("Settle up") }
    }
}
