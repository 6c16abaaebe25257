package com.ixvonex.tripmate.ui

import android.content.Context
import android.net.Uri
import com.ixvonex.tripmate.Trip
import com.ixvonex.tripmate.Vault

/**
 * Saves the picked receipt against the new expense's id and returns whether that worked.
 */
internal class ReceiptSaver(
    private val context: Context,
    private val trip: Trip,
    private val newId: String,
    private val uri: Uri,
) {
    /**
     * This runs in the caller's context with no dispatcher switch.
     */
    suspend operator fun invoke(): Boolean =
        Vault.saveReceipt(context, trip.id, newId, uri)
}
