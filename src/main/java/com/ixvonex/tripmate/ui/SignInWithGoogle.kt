/*
 * Signs in with Google via Cloud, adopts the returned name only when none is set, reports failure
 * text in problem, then clears busy.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableState

import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Prefs

internal suspend fun signInWithGoogle(
    ui: Ui,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = Cloud.signInWithGoogle(ui.activity, emptyList())
    result.onSuccess { googleName ->
        if (ui.name.isBlank() && !googleName.isNullOrBlank()) {
            Prefs.setName(ui.context, googleName)
            ui.name = googleName.trim()
        }
    }
    result.onFailure {
        problem.value = it.message ?: "Sign-in did not finish. Please try again."
    }
    busy.value = false
}
