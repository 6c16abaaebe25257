package com.ixvonex.tripmate.ui

import com.ixvonex.tripmate.Cloud

/** Sign out, clear the shown name and land on Home. */
internal suspend fun signOutAndHome(ui: Ui) {
    // Sign out runs first so the name is cleared and Home shown only once it has finished.
    Cloud.signOut(ui.context)
    ui.name = ""
    ui.home()
}
