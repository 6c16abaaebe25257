/*
 * Keeps each trip's memories (photo albums and diary entries), documents and expense receipts in
 * app-private storage. of loads a trip's JSON index once into a cached Holder whose data is
 * Compose state. Every change builds a new VaultData from that data, and save writes it to a temp
 * file, renames it over vault.json and assigns it back so the UI recomposes. Binary files are
 * written before the index is saved and deleted before their entry is removed. Receipts have no
 * index entry and are tracked by a cached set of file names. forget clears both caches and deletes
 * the trip's directory.
 */
package com.ixvonex.tripmate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs each stored type key with its display label; load uses "other" when a doc has no type.
 */
val DOC_TYPES = listOf(
    "ticket" to "Ticket",
    "hotel" to "Hotel booking",
    "id" to "ID",
    "insurance" to "Insurance",
    "booking" to "Reservation",
    "other" to "Other",
)

// ── Trip Vault ─────────────────────────────────────────────────────────────
//
// Per-trip memories and documents, stored device-locally.
//
//   • Memory : picture albums (caption + optional date + photos) AND diary
//              entries (title + text + optional date). Photos are
//              downsampled to ≤1600px JPEG.
//   • Docs   : titled + typed files attached to the trip.
//
// Storage: <filesDir>/trips/<id>/vault.json (index) +
//          <filesDir>/trips/<id>/media/<file> + docs/<file>  (binary assets).
// ──────────────────────────────────────────────────────────────────────────

object Vault {

    // Only letters and digits of the trip id are kept, so separators cannot reach the path (for
    // example "a/../b" becomes "ab"); the directories are created again on each call.
    private fun dir(c: Context, tripId: String): File =
        File(c.filesDir, "trips/${tripId.filter { it.isLetterOrDigit() }}").apply { mkdirs() }
    // The name is used as given; in this file callers pass names built from newId or a stored
    // TripDoc.file.
    fun mediaFile(c: Context, tripId: String, name: String): File =
        File(dir(c, tripId), "media").run { mkdirs(); File(this, name) }
    fun docFile(c: Context, tripId: String, name: String): File =
        File(dir(c, tripId), "docs").run { mkdirs(); File(this, name) }

    // ── State holder (Compose-observable; disk is the source of truth) ─────
    private val open = HashMap<String, Holder>()
    // Reads of data during composition subscribe to it, and save assigns it, which triggers
    // recomposition.
    class Holder(val tripId: String) { var data by mutableStateOf(VaultData()) }
    // Disk is read only on the first request for a trip; later calls return the cached Holder
    // until forget removes it.
    fun of(c: Context, tripId: String): Holder =
        open.getOrPut(tripId) { Holder(tripId).also { it.data = load(c, tripId) } }

    private fun load(c: Context, tripId: String): VaultData {
        // Any failure, such as malformed JSON or a memory without "id" or a doc without "id" or
        // "file", makes the whole result an empty VaultData rather than a partial one.
        return runCatching {
            val f = File(dir(c, tripId), "vault.json")
            if (!f.exists()) return@runCatching VaultData()
            val o = JSONObject(f.readText())
            val memories = loadArr(o, "memories").let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map {
                    // "photos" is optional, and an entry without it gets an empty list.
                    val phArr = it.optJSONArray("photos")
                    Memory(
                        id = it.getString("id"), kind = it.optString("kind", "photos"),
                        dateISO = it.optString("dateISO"), title = it.optString("title"),
                        text = it.optString("text"),
                        photos = phArr?.let { a -> (0 until a.length()).map { i -> a.getString(i) } } ?: emptyList(),
                        createdAt = it.optLong("createdAt")
                    )
                }
            }
            val docs = loadArr(o, "docs").let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map {
                    TripDoc(
                        id = it.getString("id"), title = it.optString("title"),
                        type = it.optString("type", "other"), file = it.getString("file"),
                        mime = it.optString("mime", "*/*"), addedAt = it.optLong("addedAt")
                    )
                }
            }
            VaultData(memories, docs)
        }.getOrDefault(VaultData())
    }

    /** Defensive array accessor. */
    private fun loadArr(o: JSONObject, key: String): JSONArray = o.optJSONArray(key) ?: JSONArray()

    // Serialises the whole VaultData each time, with the same keys that load reads back.
    private fun save(c: Context, tripId: String, v: VaultData) {
        val o = JSONObject().apply {
            put("memories", JSONArray(v.memories.map { m ->
                JSONObject().put("id", m.id).put("kind", m.kind).put("dateISO", m.dateISO)
                    .put("title", m.title).put("text", m.text)
                    .put("photos", JSONArray(m.photos)).put("createdAt", m.createdAt)
            }))
            put("docs", JSONArray(v.docs.map { d ->
                JSONObject().put("id", d.id).put("title", d.title).put("type", d.type)
                    .put("file", d.file).put("mime", d.mime).put("addedAt", d.addedAt)
            }))
        }
        val d = dir(c, tripId)
        val tmp = File(d, "vault.json.tmp")
        // Writing to a temp file and then renaming it with ATOMIC_MOVE means vault.json holds
        // either the old or the new full index, never a half-written one. Exceptions are not
        // caught here and reach the caller.
        tmp.writeText(o.toString())
        Files.move(tmp.toPath(), File(d, "vault.json").toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // The holder is updated only after the disk write succeeds, so the observed state follows
        // what was saved.
        of(c, tripId).data = v
    }

    // Takes the first 16 of the UUID's 32 hex characters.
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)

    // ── Picture album ──────────────────────────────────────────────────────

    /** Imports picked photos as ONE album. Downsamples to ≤1600px JPEG. */
    fun addPhotos(c: Context, tripId: String, uris: List<Uri>, caption: String, dateISO: String): Int {
        // Each URI is imported on its own, and one that fails is dropped. For example, 5 picked
        // photos with 1 unreadable gives an album of 4 and a return value of 4.
        val files = uris.mapNotNull { uri ->
            runCatching {
                val name = "${newId()}.jpg"
                val bmp = decodeUpright(c, uri, 1600) ?: return@runCatching null
                FileOutputStream(mediaFile(c, tripId, name)).use {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 82, it)
                }
                // Frees the pixel memory as soon as the JPEG (quality 82) has been written.
                bmp.recycle()
                name
            }.getOrNull()
        }
        // No album entry is created when no photo could be saved.
        if (files.isEmpty()) return 0
        val cur = of(c, tripId).data
        // The arguments are positional: a new id, kind "photos", the date, an empty title, and the
        // caption stored as text.
        val m = Memory(newId(), "photos", dateISO, "", caption.trim(), files, System.currentTimeMillis())
        save(c, tripId, cur.copy(memories = cur.memories + m))
        return files.size
    }

    /** Create or update a diary entry (title + text + optional date). */
    fun addDiary(c: Context, tripId: String, title: String, text: String, dateISO: String, existing: Memory? = null) {
        val cur = of(c, tripId).data
        // An edited entry keeps its id, kind, photos and createdAt; only the date, title and text
        // are replaced.
        val m = (existing ?: Memory(newId(), "diary", dateISO, "", "", emptyList(), System.currentTimeMillis()))
            .copy(dateISO = dateISO, title = title.trim(), text = text.trim())
        // Removing by id and then appending replaces an edited entry and moves it to the end of
        // the list.
        val list = cur.memories.filter { it.id != m.id } + m
        save(c, tripId, cur.copy(memories = list))
    }

    fun deleteMemory(c: Context, tripId: String, m: Memory) {
        // Photo files are deleted before the index is updated, and failed deletes are ignored.
        m.photos.forEach { mediaFile(c, tripId, it).delete() }
        val cur = of(c, tripId).data
        save(c, tripId, cur.copy(memories = cur.memories.filter { it.id != m.id }))
    }

    // ── Document vault ─────────────────────────────────────────────────────

    fun addDoc(c: Context, tripId: String, uri: Uri, type: String): TripDoc? = runCatching {
        // Falls back to a generic binary MIME type when the provider reports none.
        val mime = c.contentResolver.getType(uri) ?: "application/octet-stream"
        val display = c.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null } ?: "Document"
        // The extension is taken from the display name, lower-cased, reduced to letters and
        // digits, and kept to at most 5 characters. "Trip.Ticket.PDF" gives "pdf". A name without
        // a dot gives "pdf" when the MIME type mentions pdf, otherwise "bin".
        val ext = display.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(5)
            .ifEmpty { if (mime.contains("pdf")) "pdf" else "bin" }
        val id = newId()
        val fname = "$id.$ext"
        val out = docFile(c, tripId, fname)
        // A null stream throws here, and runCatching turns that into a null result.
        c.contentResolver.openInputStream(uri)!!.use { ins ->
            FileOutputStream(out).use { outs -> ins.copyTo(outs) }
        }
        // The title is the display name without its last extension ("Trip.Ticket"), while the file
        // is stored as "<id>.<ext>".
        val d = TripDoc(id, display.substringBeforeLast('.'), type, out.name, mime, System.currentTimeMillis())
        val cur = of(c, tripId).data
        save(c, tripId, cur.copy(docs = cur.docs + d))
        d
    }.getOrNull()

    fun deleteDoc(c: Context, tripId: String, d: TripDoc) {
        // The result of the delete is ignored; the entry is removed either way.
        docFile(c, tripId, d.file).delete()
        val cur = of(c, tripId).data
        save(c, tripId, cur.copy(docs = cur.docs.filter { it.id != d.id }))
    }

    // ── Image helpers ──────────────────────────────────────────────────────

    /** Memory-safe decode: bounds pass → power-of-two sample → EXIF rotation + scale to ≤max. */
    fun decodeUpright(c: Context, uri: Uri, max: Int): Bitmap? {
        // This first pass reads only the dimensions, so no pixels are allocated.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // Without a positive width the stream was missing or could not be decoded.
        if (opts.outWidth <= 0) return null
        var sample = 1
        // Doubles the sample while the halved long side stays at or above max. For a 5000px side
        // and max 1600: 5000/2=2500 keeps going (sample 2), 5000/4=1250 stops, so the decode is
        // about 2500px.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2
        // A new stream is opened because the bounds pass has already consumed the first one.
        val decoded = c.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Rotation is read from a third stream, and any failure is treated as 0 degrees.
        val rot = runCatching {
            c.contentResolver.openInputStream(uri)?.use {
                androidx.exifinterface.media.ExifInterface(it).rotationDegrees
            } ?: 0
        }.getOrDefault(0)
        // Continuing the example, a 2500px long side gives 1600/2500 = 0.64.
        val scale = max / Math.max(decoded.width, decoded.height).toFloat()
        // With no rotation and the image already within max, the sampled bitmap is returned
        // without copying.
        if (rot == 0 && scale >= 1f) return decoded
        val m = android.graphics.Matrix()
        if (scale < 1f) m.postScale(scale, scale)
        if (rot != 0) m.postRotate(rot.toFloat())
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        // createBitmap can return the same bitmap it was given, so the source is recycled only
        // when a new one was made.
        if (out != decoded) decoded.recycle()
        return out
    }

    /** Cheap downscaled bitmap for grid thumbnails. */
    fun thumb(file: File, max: Int): Bitmap? {
        // Uses power-of-two sampling only, with no EXIF rotation or exact scaling. The long side
        // ends up between max and just under 2×max when the source is larger, for example 5000px
        // with max 300 gives sample 16 and about 312px.
        if (!file.exists()) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        var sample = 1
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    // ── Expense receipts — keyed by expense id, stored compressed. Kept
    // apart from the trip vault: no Memory/Doc records — just one JPEG per
    // expense at <tripDir>/receipts/. ──────────────────────────────────────
    private fun receiptDir(c: Context, tripId: String) =
        File(dir(c, tripId), "receipts").apply { mkdirs() }
    // Uses the same letters-and-digits filtering as the set keys, so file names and cached ids
    // match.
    fun receiptFile(c: Context, tripId: String, expenseId: String): File =
        File(receiptDir(c, tripId), expenseId.filter { it.isLetterOrDigit() } + ".jpg")
    private val receiptNames = HashMap<String, MutableState<Set<String>>>()
    private fun receiptState(c: Context, tripId: String): MutableState<Set<String>> =
        receiptNames.getOrPut(tripId) {
            // receipts/ is listed only once per trip. A null listing gives an empty set, and the
            // ".jpg" suffix is removed from each name.
            mutableStateOf(receiptDir(c, tripId).list()?.map { it.removeSuffix(".jpg") }?.toSet() ?: emptySet())
        }
    /** Ids of expenses that have a receipt; receipts/ is scanned once per trip, then cached. */
    fun receiptIds(c: Context, tripId: String): Set<String> = receiptState(c, tripId).value
    fun hasReceipt(c: Context, tripId: String, expenseId: String): Boolean =
        expenseId.filter { it.isLetterOrDigit() } in receiptIds(c, tripId)
    // Writes or overwrites the receipt JPEG at quality 80. Returns false when decoding fails or
    // anything throws.
    fun saveReceipt(c: Context, tripId: String, expenseId: String, uri: Uri): Boolean = runCatching {
        val bmp = decodeUpright(c, uri, 1600) ?: return@runCatching false
        FileOutputStream(receiptFile(c, tripId, expenseId)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bmp.recycle()
        // Assigning a new set, not changing the old one, is what notifies Compose readers.
        receiptState(c, tripId).let { it.value = it.value + expenseId.filter(Char::isLetterOrDigit) }
        true
    }.getOrDefault(false)

    // The cached set drops the id even when the file delete fails; only the return value shows
    // whether a file was removed.
    fun deleteReceipt(c: Context, tripId: String, expenseId: String): Boolean {
        val deleted = receiptFile(c, tripId, expenseId).delete()
        receiptState(c, tripId).let { st -> st.value = st.value - expenseId.filter(Char::isLetterOrDigit) }
        return deleted
    }

    // Returns the current snapshot and loads it from disk on first access.
    fun peek(c: Context, tripId: String): VaultData = of(c, tripId).data

    /** Drops a trip's cached state and wipes its disk working area. */
    fun forget(c: Context, tripId: String) {
        // The caches are dropped before the directory is deleted, so a later of call reloads from
        // disk and finds no vault.json.
        open.remove(tripId)
        receiptNames.remove(tripId)
        dir(c, tripId).deleteRecursively()
    }
}
