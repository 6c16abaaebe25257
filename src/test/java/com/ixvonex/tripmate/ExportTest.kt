/*
 * Checks the trip export sheet. A helper seeds one trip with a single shared dinner, and each test
 * opens the trip menu and picks an export. The file is then inspected either through the share
 * chooser or through a document returned by the save picker. The sent stream uri is mapped back to
 * a file in the cache directory, so its bytes can be read as CSV or parsed with Backup.fromJson.
 */
package com.ixvonex.tripmate

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Exports from a trip's ⋮ menu, offered on the "Save to phone" / "Send…" sheet. */
class ExportTest : AppTest() {
    private fun goaWithDinner(): String {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        guest("Asha")
        val id = trip("Goa")
        // The whole amount is paid by the first participant and split equally over every
        // participant id, so the three travellers each owe 40000 paise.
        val ids = liveTrip(id).trip!!.participants.map { it.id }
        Cloud.saveExpense(id, null, Write.expenseData("Dinner", "food", "2026-12-21", 120000, false,
            listOf(Payer(ids[0], 120000)), "equal", Money.splitEqual(120000, ids)), uid)
        app.waitForIdle()
        // Waits until the live bundle holds exactly the one expense, so no export runs on an empty
        // trip.
        app.waitUntil(5_000) { Live.trip(id).bundle?.live?.size == 1 }
        tap("Trips")
        return id
    }

    /** ⋮ → Save backup → [option]; the offered sheet shows the file's name. */
    private fun offer(option: String, name: String) {
        tapIcon("Trip options")
        tap("Save backup")
        tap(option)
        see(name)
        see("Save to phone")
    }

    /** Sends the offered file and gives the chooser's inner ACTION_SEND intent. */
    private fun send(): Intent {
        tap("Send…")
        val chooser = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** The shared file behind the sent content:// uri (cache-path "share" in res/xml/file_paths.xml). */
    private fun bytesOf(send: Intent): ByteArray =
        File(app.activity.cacheDir, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!).readBytes()

    // The PDF report is not checked here: Robolectric has no PdfDocument backend (startPage throws
    // "document is closed!" in both graphics modes), so Pdf.make cannot run in this host.
    @Test fun excelAndBackupAreOffered() {
        goaWithDinner()
        offer("Excel", "Goa.csv")
        val csv = String(bytesOf(send()), Charsets.UTF_8)
        // Paise are written as rupees with two decimals: 120000 becomes 1200.00, and the equal
        // split gives each of three travellers 400.00, joined by " | ".
        assertTrue(csv, csv.contains("2026-12-21,Dinner,food,1200.00,Asha:1200.00,Asha:400.00 | Ravi:400.00 | Meera:400.00,no,no"))

        offer("Full backup file", "TripMate backup - Goa.json")
        // single() also fails the test unless the backup holds exactly one trip.
        val back = Backup.fromJson(String(bytesOf(send()), Charsets.UTF_8)).single()
        assertEquals("Goa", back.trip.name)
        assertEquals(listOf("Dinner"), back.expenses.map { it.description })
    }

    @Test fun madeFileIsSavedToPickedDocumentAndSent() {
        goaWithDinner()
        val name = "TripMate backup - Goa.json"
        offer("Full backup file", name)
        tap("Save to phone")
        // Save to phone starts a create-document request for a result, and the test reads that
        // request instead of showing a real picker.
        val ask = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.action)
        assertEquals(name, ask.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("application/json", ask.type)
        val dest = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fgoa.json")
        val written = ByteArrayOutputStream()
        // Registering an in-memory stream for the chosen uri catches what the app writes.
        // Returning RESULT_OK with that uri as data then completes the picker.
        shadowOf(app.activity.contentResolver).registerOutputStream(dest, written)
        shadowOf(app.activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(dest))
        see("Saved $name")
        assertEquals("Goa", Backup.fromJson(written.toString(Charsets.UTF_8)).single().trip.name)

        offer("Full backup file", name)
        val send = send()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/json", send.type)
        // The content uri must travel both as EXTRA_STREAM and as clip data, with read permission
        // granted, so the receiving app can open the file-provider uri.
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.ixvonex.namitour.files", uri.authority)
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
