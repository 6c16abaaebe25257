package com.ixvonex.tripmate

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Memories page: an album from the photo picker, a diary entry and a document from the file picker. */
class MemoriesTest : AppTest() {
    /**
     * A getter, so each use reads app.activity at that moment rather than once at construction.
     */
    private val ctx get() = app.activity

    /** A file in the share folder, handed out by the app's FileProvider as a picker would hand a content Uri. */
    private fun shared(name: String, write: (File) -> Unit): Uri {
        // Cleared before every Uri, so the provider's roots are rebuilt from this test's cache
        // dir.
        freshFileProvider()
        // The file must sit under a folder the provider declares as a root, or getUriForFile
        // throws.
        val f = File(File(ctx.cacheDir, "share").apply { mkdirs() }, name).also(write)
        // The JVM under Robolectric cannot open the provider's file descriptors, so the resolver serves the bytes.
        return FileProvider.getUriForFile(ctx, "com.ixvonex.namitour.files", f)
            .also { u -> shadowOf(ctx.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } }
    }

    /** FileProvider keeps its roots in a static cache; Robolectric gives each test a new cache dir. */
    private fun freshFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Any real 64 × 48 image will do; only its bytes reaching the vault are checked.
     */
    private fun png(name: String) = shared(name) { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Answers the picker the app just started, as the system would. */
    private fun pickerReturns(result: Intent) {
        val shadow = shadowOf(app.activity)
        // The picker is launched from the UI, so wait until the start request has been recorded.
        app.waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // Lets the app copy the picked files and recompose before the next assertion.
        app.waitForIdle()
    }

    @Test fun albumDiaryAndDocumentAreKeptAndListed() {
        guest()
        val id = trip()
        tapIcon("Open Goa")
        tap("Memories")
        see("No photos yet")

        tap("Add photos")
        val a = png("a.png"); val b = png("b.png")
        // A multi-select picker returns its Uris in clipData rather than data; the first goes in
        // through newRawUri and the second is added.
        pickerReturns(Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        see("2 photos")
        val album = Vault.peek(ctx, id).memories.single { it.kind == "photos" }
        assertEquals(2, album.photos.size)
        // Each photo is copied into the vault as a non-empty file.
        assertTrue(album.photos.all { Vault.mediaFile(ctx, id, it).length() > 0 })

        tap("Diary")
        tap("Write an entry")
        // Fields 0 and 2 are filled, and the field between them is left as it is.
        type("Sunrise at Top Station", 0)
        type("Tea and mist", 2)
        tap("Save entry")
        see("Tea and mist")
        assertEquals("Sunrise at Top Station", Vault.peek(ctx, id).memories.single { it.kind == "diary" }.title)

        tap("Documents")
        tap("Add a document")
        tap("Hotel booking")
        tap("Choose file")
        // Compared byte for byte below, so the copy must be exact.
        val bytes = "%PDF-1.4 booking".toByteArray()
        pickerReturns(Intent().setData(shared("boarding-pass.pdf") { it.writeBytes(bytes) }))
        // Listed under the file name without its extension.
        see("boarding-pass")
        see("Hotel booking · ", substring = true)
        val doc = Vault.peek(ctx, id).docs.single()
        // The "Hotel booking" choice is stored as type "hotel".
        assertEquals("hotel", doc.type)
        assertArrayEquals(bytes, Vault.docFile(ctx, id, doc.file).readBytes())
    }
}
