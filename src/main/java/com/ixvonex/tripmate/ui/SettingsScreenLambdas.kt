package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Composable lambda constants for [SettingsScreen].
 */
internal object SettingsScreenLambdas {

    // Currency card body
    val currencyCard: @Composable ColumnScope.() -> Unit = {
        Sub("TripMate keeps every trip in Indian rupees (₹).", C.ink2, 14f)
        Gap(4)
        Sub("The same trips open on the website and on your friends' phones, and the settle-up payments go over UPI, so the app keeps one currency for everyone. Amounts are held to the paisa and never rounded away.", size = 12.5f)
    }

    // Card body describing where each kind of data is kept
    val dataPlacesCard: @Composable ColumnScope.() -> Unit = {
        MenuRow("Photos, diary and documents", null,
            "Kept only on this phone, in TripMate's own private folder. They are never uploaded, and they go when the app is uninstalled.",
            icon = Ic.doc, onClick = null)
        Divider()
        MenuRow("Trips and expenses", null,
            "Shared with the people on the trip, through the same online database as the website. A copy is kept here so the app works without internet.",
            icon = Ic.trips, onClick = null)
    }
}
