/*
 * Walks the day-by-day replay of a three-day, two-person trip and then shares its postcard. Worked
 * totals: day 1 is ₹900, day 2 has nothing, day 3 is ₹3,000 + ₹200 = ₹3,200; the trip is ₹4,100,
 * ₹2,050 each, and ₹4,100 over three days rounds to ₹1,367.
 */
package com.ixvonex.tripmate

import android.content.Intent
import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class ReplayTest : AppTest() {
    @Test fun replayWalksTheDaysAndOffersThePostcard() {
        guest("Asha")
        val id = trip("Goa", listOf("Ravi"), start = "2025-03-01", end = "2025-03-03")
        spend(id, "Dinner", 90000, "food", "2025-03-01")
        spend(id, "Hotel Mandovi", 300000, "stay", "2025-03-03")
        spend(id, "Taxi", 20000, "travel", "2025-03-03")
        tapIcon("Open Goa")
        tap("The trip day by day")
        see("DAY 1")
        see("on 1 thing")
        tap("Next")
        see("A quiet day")
        tap("Next")
        see("₹3,200")
        see("on 2 things")
        tap("Next")
        see("THAT WAS THE TRIP")
        see("₹4,100")
        see("₹2,050 each · ₹1,367 a day")
        see("₹3,200 on 2 things — the biggest was Hotel Mandovi at ₹3,000")
        see("Done")

        tap("Share the trip picture")
        see("Goa-postcard.png")
        see("Save to phone")
        tap("Send…")
        val chooser = shadowOf(app.activity).nextStartedActivity
        // The share chooser wraps an intent whose type must be image/png.
        assertEquals("image/png", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val bytes = File(app.activity.cacheDir, "share/Goa-postcard.png").readBytes()
        // Bytes 1 to 3 of a PNG file spell "PNG", which shows a real image was written to the
        // share folder.
        assertEquals("PNG", String(bytes, 1, 3))
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1080, png.width)
        assertEquals(1350, png.height)
    }
}
