/*
 * Tests Vault on Robolectric's application context. Diary entries, documents, photos and receipts
 * are added, then read back through Vault.of and through the vault.json file under filesDir/trips.
 * Every case takes fresh trip ids from trip(), so no two cases share a trip. Files arrive as
 * FileProvider content URIs made by shared. reload copies one trip's index into a trip Vault has
 * not opened, so the result is what parses from disk.
 */
package com.ixvonex.tripmate

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The device-local trip vault: its vault.json index, photo imports and expense receipts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaultTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private var n = 0
    /**
     * nanoTime plus a counter gives ids unique within the run. They are made only of letters and
     * digits, so index()'s filter leaves them unchanged.
     */
    private fun trip() = "T${System.nanoTime()}x${n++}"
    /**
     * The path the tests expect Vault to use for a trip's index, keeping only the letters and
     * digits of the trip id as the folder name.
     */
    private fun index(tripId: String) = File(c.filesDir, "trips/${tripId.filter(Char::isLetterOrDigit)}/vault.json")

    /**
     * Writes a file under cacheDir/share with write, then returns a content URI for it of the kind
     * a picker hands over.
     */
    private fun shared(name: String, write: (File) -> Unit): Uri {
        freshFileProvider()
        val f = File(File(c.cacheDir, "share").apply { mkdirs() }, name).also(write)
        // The JVM under Robolectric cannot open the provider's file descriptors, so the resolver serves the bytes.
        return FileProvider.getUriForFile(c, "com.ixvonex.namitour.files", f)
            .also { u -> shadowOf(c.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } }
    }
    /** FileProvider keeps its roots in a static cache; Robolectric gives each test a new cache dir. */
    private fun freshFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * A real 40 x 30 RGB image, so decoding succeeds where junk text fails.
     */
    private fun png(name: String) = shared(name) { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Loads [tripId]'s vault.json afresh, through a second trip that has not been opened yet. */
    private fun reload(tripId: String): VaultData {
        val other = trip()
        // The copied JSON is on disk before the first Vault.of call for other, so Vault must parse
        // it from the file.
        index(other).apply { parentFile!!.mkdirs() }.writeText(index(tripId).readText())
        return Vault.of(c, other).data
    }

    @Test fun indexRoundTripsThroughVaultJson() {
        val t = trip()
        // Surrounding spaces are trimmed, so the text ' Tea ' is stored as Tea.
        Vault.addDiary(c, t, " Day one ", " Tea ", "2026-12-20")
        Vault.addDiary(c, t, "Day two", "Fort", "2026-12-21")
        val first = Vault.of(c, t).data.memories[0]
        // Passing first as the last argument edits that memory in place, keeping its id and
        // createdAt. An empty date is stored as empty.
        Vault.addDiary(c, t, "Day one, again", "More tea", "", first)
        val doc = Vault.addDoc(c, t, shared("Ticket.Final.PDF") { it.writeText("%PDF") }, "ticket")!!
        // The title keeps every dot but the last one, and the stored file name has the extension
        // in lower case.
        assertEquals("Ticket.Final" to "pdf", doc.title to doc.file.substringAfter('.'))
        assertEquals("application/pdf", doc.mime)

        val v = Vault.of(c, t).data
        assertEquals(listOf("Day two", "Day one, again"), v.memories.map { it.title })
        val edited = v.memories[1]
        assertEquals(listOf(first.id, first.createdAt, "More tea", ""), listOf(edited.id, edited.createdAt, edited.text, edited.dateISO))
        assertEquals("Tea", first.text)
        // The held data equals a fresh parse of vault.json, so each field survives the round trip.
        assertEquals(v, reload(t))

        Vault.deleteMemory(c, t, edited)
        Vault.deleteDoc(c, t, doc)
        // Deleting a doc also removes its file from disk.
        assertFalse(Vault.docFile(c, t, doc.file).exists())
        assertEquals(VaultData(listOf(v.memories[0]), emptyList()), reload(t))
    }

    @Test fun damagedIndexReadsTolerantly() {
        fun read(json: String) = trip().let { t -> index(t).apply { parentFile!!.mkdirs() }.writeText(json); Vault.of(c, t).data }
        val v = read("""{"memories":[{"id":"m1","title":"Beach"}],"docs":[{"id":"d1","file":"d1.pdf","title":7}]}""")
        // Missing fields take defaults: kind photos, empty strings, no photos and createdAt 0. A
        // numeric title is read as the string 7.
        assertEquals(listOf(Memory("m1", "photos", "", "Beach", "", emptyList(), 0)), v.memories)
        assertEquals(listOf(TripDoc("d1", "7", "other", "d1.pdf", "*/*", 0)), v.docs)
        assertEquals(Memory("m2", "diary", "", "", "", emptyList(), 0), read("""{"memories":[{"id":"m2","kind":"diary"}]}""").memories.single())
        // One broken entry (a doc without its file) or a truncated file gives an empty vault, never a crash.
        assertEquals(VaultData(), read("""{"memories":[{"id":"m1"}],"docs":[{"id":"d1"}]}"""))
        assertEquals(VaultData(), read("""{"memories":[{"id":"m1","""))
        // A trip with no vault.json at all reads as an empty VaultData.
        assertEquals(VaultData(), Vault.of(c, trip()).data)
    }

    @Test fun photosAndReceiptsKeepOnlyWhatDecodes() {
        val t = trip()
        val junk = shared("junk.png") { it.writeText("not an image") }
        // Of the two URIs only the decodable PNG is imported, so the count is 1. The caption's
        // spaces are trimmed.
        assertEquals(1, Vault.addPhotos(c, t, listOf(png("p.png"), junk), " Sunset ", "2026-12-21"))
        val album = Vault.of(c, t).data.memories.single()
        assertEquals(listOf("photos", "", "Sunset", "2026-12-21"), listOf(album.kind, album.title, album.text, album.dateISO))
        assertTrue(Vault.mediaFile(c, t, album.photos.single()).length() > 0)
        // When nothing decodes no album is made, so the trip still has one memory.
        assertEquals(0, Vault.addPhotos(c, t, listOf(junk), "", ""))
        assertEquals(1, Vault.of(c, t).data.memories.size)

        // A receipt that does not decode is refused and nothing is stored.
        assertFalse(Vault.saveReceipt(c, t, "e-1", junk))
        assertFalse(Vault.hasReceipt(c, t, "e-1"))
        assertTrue(Vault.saveReceipt(c, t, "e-1", png("r.png")))
        // Receipt ids keep only letters and digits, so e-1 and e1 name the same receipt.
        assertTrue(Vault.hasReceipt(c, t, "e1"))
        assertEquals(setOf("e1"), Vault.receiptIds(c, t))
        assertTrue(Vault.receiptFile(c, t, "e-1").length() > 0)
        assertTrue(Vault.deleteReceipt(c, t, "e-1"))
        assertFalse(Vault.hasReceipt(c, t, "e-1"))
        // Deleting a receipt that is absent returns false.
        assertFalse(Vault.deleteReceipt(c, t, "e-1"))

        // A trip's receipts on disk are found when its receipts are first asked about.
        val t2 = trip()
        // The file is written straight to disk without saveReceipt, yet hasReceipt finds it.
        Vault.receiptFile(c, t2, "x9").writeText("jpeg")
        assertTrue(Vault.hasReceipt(c, t2, "x9"))
        Vault.forget(c, t2)
        // After forget, the receipt written earlier is no longer reported.
        assertFalse(Vault.hasReceipt(c, t2, "x9"))
    }
}
