/*
 * Builds one row per PICK_CATEGORIES entry, pairing a tile and label with a narrow money input;
 * all rows share one map keyed by category id.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.PICK_CATEGORIES

/**
 * An id with no map entry shows as an empty field, and the first edit for that category creates
 * its entry.
 */
internal class CategoryBudgetRows(private val catB: SnapshotStateMap<String, String>) {
    @Composable
    fun ColumnScope.Content() {
        PICK_CATEGORIES.forEach { category ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                CatTile(category.id, 36.dp)
                HGap(10)
                // Weight 1 lets the label take whatever width the tile and the fixed 120 dp input
                // leave.
                Text(category.label, Modifier.weight(1f), color = C.ink, fontSize = 14.5.sp)
                // Edits drop every character except digits and dots, so typing "1,200" stores
                // "1200".
                Field(
                    value = catB[category.id] ?: "",
                    onChange = { catB[category.id] = it.replace(Regex("[^\\d.]"), "") },
                    placeholder = "–",
                    modifier = Modifier.width(120.dp),
                    keyboard = "money",
                    contentDescription = "${category.label} budget",
                )
            }
        }
    }
}
