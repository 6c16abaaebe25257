/*
 * A zero-argument callback that passes its stored last index, step counter and forward flag
 * straight to next.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SkipStepAction(private val last: Int, private val step: MutableIntState, private val forward: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        next(last, step, forward)
    }
}
