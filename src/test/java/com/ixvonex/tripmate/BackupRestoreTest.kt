/*
 * Runs one end-to-end backup and restore: it makes two trips and one expense, backs up all trips,
 * takes the shared file back out of the chooser intent, returns it as the result of the
 * open-document request, and restores Goa. It then reads Firestore directly to check the restored
 * trip's name, travellers, owner mapping and expense.
 */
package com.ixvonex.tripmate

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profile: back up all trips into one file, then restore a trip from that file. */
class BackupRestoreTest : AppTest() {
    @Test fun backUpAllThenRestoreUnderMarkedName() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        guest("Asha")
        val goa = trip("Goa")
        trip("Manali", guests = listOf("Kabir"))
        // The order here is Asha, Ravi, Meera, so ids[1] is Ravi, the payer of the dinner.
        val ids = liveTrip(goa).trip!!.participants.map { it.id }
        Cloud.saveExpense(goa, null, Write.expenseData("Dinner", "food", "2026-12-21", 90000, false,
            listOf(Payer(ids[1], 90000)), "equal", Money.splitEqual(90000, ids)), uid)
        app.waitForIdle()
        // Both trips must be live before the backup, or it would not hold 2 trips.
        app.waitUntil(5_000) { Live.home(uid).trips.size == 2 }

        tap("More")
        tap("Profile, UPI id and backups")
        tap("Back up all trips")
        see("TripMate backup - all trips - ${LocalDate.now()}.json")
        tap("Send…")
        // The chooser intent wraps the send intent in EXTRA_INTENT, and that intent carries the
        // file's uri in EXTRA_STREAM.
        val sent = shadowOf(app.activity.application).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The picked document is that sent file (cache-path "share" in res/xml/file_paths.xml).
        val file = Uri.fromFile(File(app.activity.cacheDir, sent.path!!))

        tap("Restore a trip")
        val pick = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        see("This backup holds 2 trips. Pick the one to restore.")
        tap("Restore “Goa”")
        see("Restored “Goa”")
        see("Goa (restored)")

        val trips = runBlocking {
            Cloud.db.collection("trips").whereArrayContains("memberUids", uid).get().await().documents
        }.map { Read.trip(it.id, it.data!!) }
        val restored = trips.single { it.name == "Goa (restored)" }
        assertEquals(listOf("Asha", "Ravi", "Meera"), restored.participants.map { it.name })
        // The restoring user is mapped to the first traveller, Asha.
        assertEquals(restored.participants[0].id, restored.meId(uid))
        val b = runBlocking { Cloud.fetchBundle(restored.id, false) }
        assertEquals(listOf(90000L), b.live.map { it.amountPaise })
        // The payer keeps the same participant id as in the original trip.
        assertEquals(ids[1], b.live.single().paidBy.single().participantId)
    }
}
