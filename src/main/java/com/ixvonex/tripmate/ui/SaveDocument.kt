package com.ixvonex.tripmate.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.TripDoc
import com.ixvonex.tripmate.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Read the picked file into the trip on the IO dispatcher; say how it went.
internal suspend fun saveDocument(ui: Ui, ctx: Context, tripId: String, uri: Uri, docType: MutableState<String>) {
    // Reading runs on the IO dispatcher so file access stays off the main thread; a null result
    // means the file could not be read.
    val document: TripDoc? = withContext(Dispatchers.IO) { Vault.addDoc(ctx, tripId, uri, docType.value) }
    // The error flag follows the null check, so failure shows as an error.
    ui.say(if (document != null) "Saved “${document.title}”" else "Could not read that file", bad = document == null)
}
