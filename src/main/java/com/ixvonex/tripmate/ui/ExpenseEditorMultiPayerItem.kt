/*
 * Renders the option for more than one payer and, while multiPayer is true, an amount field for
 * each active participant. Tapping the row sets multiPayer and clears fromKitty but leaves
 * soloPayer and sheet alone, so the fields appear in the same column. Amounts are kept in
 * payerAmounts as text keyed by participant id.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Participant

internal class ExpenseEditorMultiPayerItem(
    private val active: List<Participant>, private val multiPayer: MutableState<Boolean>,
    private val fromKitty: MutableState<Boolean>, private val meId: String,
    private val payerAmounts: SnapshotStateMap<String, String>,
) { @Composable
    operator fun ColumnScope.invoke() {
        MenuRow(
            label         = "More than one person paid", emoji = "👥",
            trailing      = { ExpenseEditorMultiPayerTick(multiPayer)() },
            onClick       = remember { { fromKitty.value = false; multiPayer.value = true } },
        )
        // These rows exist only while multiPayer is true, so picking the kitty or a single payer
        // hides them.
        if (multiPayer.value) { active.forEach { p -> Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A participant with no entry in payerAmounts gets an empty field. Each edit keeps
            // only digits and dots, so "1,200.5a" becomes "1200.5" while "1.2.3" stays as typed.
            Text(if (p.id == meId) "You" else p.name, color = C.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text("₹ ", color = C.muted)
            // Keeps only digits and the decimal point of the typed amount.
            Field(payerAmounts[p.id] ?: "", remember(p) { { v: String -> payerAmounts[p.id] = v.replace(Regex("[^\\d.]"), "") } },
                placeholder = "0", modifier = Modifier.width(110.dp), keyboard = "money",
            )
        } } } } }
