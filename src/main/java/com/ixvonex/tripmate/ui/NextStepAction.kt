package com.ixvonex.tripmate.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Delegates to next with the same three arguments as SkipStepAction.
 */
internal class NextStepAction(private val last: Int, private val step: MutableIntState, private val forward: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        next(last, step, forward)
    }
}
