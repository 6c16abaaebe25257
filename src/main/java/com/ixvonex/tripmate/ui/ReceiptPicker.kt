package com.ixvonex.tripmate.ui

import android.content.Context
import android.net.Uri
import com.ixvonex.tripmate.Expense
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the picked photo as the receipt of the expense being edited (on the IO dispatcher) and
 * tells the user whether that worked.
 */
internal class ReceiptPicker(
    private val ui: Ui,
    private val context: Context,
    private val trip: Trip,
    private val expense: Expense,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        // Saving runs on the IO dispatcher to keep reading the photo and writing the file off the
        // main thread.
        val saved = withContext(Dispatchers.IO) { Vault.saveReceipt(context, trip.id, expense.id, uri) }
        // A failed save is passed to say() as true, the second argument, alongside the failure
        // message.
        ui.say(
            if (saved) "Receipt saved on this phone" else "Could not read that photo",
            !saved,
        )
    }
}
