/*
 * Turns trip data into shareable payloads (a CSV sheet through Texts, a JSON backup through
 * Backup) wrapped as Made, and moves them or plain text out of the app. A Made from excel or
 * backup goes to send, which writes it into the cache "share" folder and hands a FileProvider URI
 * with a read grant to the share sheet, or to writeTo for a document the user picked. read, copy
 * and qr are standalone helpers. No state is kept besides that folder.
 */
package com.ixvonex.tripmate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File

// Share and save artifacts (CSV sheet, JSON backup) plus the few file/clipboard helpers
// the UI needs.
object Files {
    /**
     * mkdirs runs on every call, so the folder exists even after the cache has been cleared.
     */
    private fun folder(context: Context): File = File(context.cacheDir, "share").apply { mkdirs() }

    fun text(context: Context, body: String, title: String = "Share") {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // The NEW_TASK flag lets this start from a non-Activity context.
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun send(context: Context, made: Made) {
        // A file with the same name from an earlier share is overwritten.
        val file = File(folder(context), made.name).apply { writeBytes(made.bytes) }
        // The authority must match a provider declared in the manifest whose paths cover this
        // folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "com.ixvonex.namitour.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = made.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, made.name)
            // Setting clipData lets the read grant below reach the receiving app along with
            // EXTRA_STREAM.
            clipData = ClipData.newRawUri(made.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, made.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Writes a Made to a document the user picked.
    fun writeTo(context: Context, uri: Uri, made: Made): Boolean = runCatching {
        // Mode "wt" truncates first, so a shorter payload leaves no old bytes behind; a null
        // stream throws and yields false.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(made.bytes) }
    }.isSuccess

    // Reads a picked file fully, bailing out (null) if it's implausibly large.
    fun read(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.openInputStream(uri)!!.use { stream ->
            val bytes = stream.readBytes()
            // The size check runs after the whole stream is read, so it caps the returned string,
            // not the bytes held in memory.
            if (bytes.size > 30_000_000) null else String(bytes, Charsets.UTF_8)
        }
    }.getOrNull()

    fun copy(context: Context, label: String, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    // --- QR codes (ZXing) --------------------------------------------------

    fun qr(text: String, size: Int = 640): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
        // Pixels are row-major: with size 640, index 700 is column 60, row 1.
        val pixels = IntArray(size * size) { index ->
            if (matrix[index % size, index / size]) 0xFF101828.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    // --- Artifacts ---------------------------------------------------------

    fun excel(b: TripBundle): Made {
        val name = "${Texts.fileName(b.trip.name)}.csv"
        // Leading byte-order mark so spreadsheet apps detect UTF-8.
        val data = "\uFEFF" + Texts.tripCsv(b.trip, b.expenses, b.contributions, b.settlements)
        // toByteArray encodes as UTF-8, which matches the byte-order mark.
        return Made(name, "text/csv", data.toByteArray())
    }

    /**
     * The caller picks the name, for example from backupName for a single trip.
     */
    fun backup(bundles: List<TripBundle>, name: String): Made =
        Made(name, "application/json", Backup.toJson(bundles).toByteArray())

    fun backupName(b: TripBundle) = "TripMate backup - ${Texts.fileName(b.trip.name)}.json"
}
