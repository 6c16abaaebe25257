package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvonex.tripmate.SplitType

/** The split-type tab row (one pill per entry of SPLIT_TABS) in the expense editor. Body of the
 *  FlowRow in ExpenseEditor. */
internal class SplitTypePills(
    private val splitType: MutableState<SplitType>,
    private val splitTouched: MutableState<Boolean>,
) {
    /**
     * Each tab writes the chosen split type and marks the split as touched; selecting the tab
     * already shown still sets the touched flag.
     */
    @Composable
    fun FlowRowScope.Content() {
        SPLIT_TABS.forEach { (t, label) ->
            Pill(label, splitType.value == t, {
                splitType.value = t
                splitTouched.value = true; // Manually switching tabs means you're choosing now.
            })
        }
    }
}
