/*
 * One pill per IDEAS entry; tapping sets the shared destination to it, and its flag is true when
 * the destination equals it ignoring case.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IdeaPills(private val dest: MutableState<String>) {
    @Composable
    fun FlowRowScope.Content() {
        IDEAS.forEach { idea ->
            Pill(idea, dest.value.equals(idea, ignoreCase = true), { dest.value = idea })
        }
    }
}
