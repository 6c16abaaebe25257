/*
 * Shows a trip screen's status banners: a pending-sync count, an archived or non-member notice,
 * and a diagnostic line when nets is null.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip

internal class TripScreenItemContent(
    private val trip: Trip,
    private val isCreator: Boolean,
    private val uid: String,
    private val isMember: Boolean,
    private val nets: Map<String, Long>?,
    private val netsResult: Result<*>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Pluralises by count: pending 1 gives "1 change waiting…", 3 gives "3 changes
            // waiting…"; at zero there is no banner.
            if (Cloud.pending > 0) Banner(
                "${Cloud.pending} change${if (Cloud.pending == 1) "" else "s"} " +
                    "waiting to sync — saved on this phone"
            )
            // The archive check comes first, so an archived trip never shows the non-member
            // warning; only the creator gets the Reopen label.
            if (trip.archived) Banner(
                "This trip is archived and read-only.",
                actionLabel = if (isCreator) "Reopen" else null,
                onAction = { Cloud.setArchived(trip, false, uid) },
            ) else if (!isMember) Banner("You are not a member of this trip.", "warn")
            // The diagnostic uses netsResult's exception message, falling back to blank text when
            // there is none.
            if (nets == null) {
                Diagnostic(netsResult.exceptionOrNull()?.message ?: "")
            }
        }
    }
}
