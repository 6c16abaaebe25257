/*
 * Starts a guest session via Cloud, puts a fixed message in problem if the returned Result failed,
 * then clears busy.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableState

import com.ixvonex.tripmate.Cloud

internal suspend fun signInAsGuest(
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = Cloud.signInAsGuest()
    result.onFailure {
        problem.value = "Could not start. Please check the internet and try again."
    }
    busy.value = false
}
