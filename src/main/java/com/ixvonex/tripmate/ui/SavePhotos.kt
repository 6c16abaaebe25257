package com.ixvonex.tripmate.ui

import android.content.Context
import android.net.Uri
import com.ixvonex.tripmate.Vault
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Add the picked photos to the trip, dated today, on the IO dispatcher; report how many were added.
internal suspend fun savePhotos(ui: Ui, ctx: Context, tripId: String, uris: List<Uri>) {
    // The empty string is passed as the fourth argument and today's ISO date as the fifth.
    val added = withContext(Dispatchers.IO) { Vault.addPhotos(ctx, tripId, uris, "", LocalDate.now().toString()) }
    // One photo reads "1 photo added", two read "2 photos added"; zero added counts as failure.
    ui.say(if (added > 0) "$added photo${if (added == 1) "" else "s"} added" else "Could not read those photos", bad = added == 0)
}
