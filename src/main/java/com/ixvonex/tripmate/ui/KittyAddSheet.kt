/*
 * Renders a form for recording one contribution to a trip's kitty. It has a pick-list of the
 * trip's active participants, an amount field, a date box and an Add button. The caller owns all
 * four pieces of state as MutableState values, so edits made here are visible to the caller. The
 * amount submitted is the paise value passed in, not the raw amount text. Pressing Add sends the
 * contribution through Cloud and then sets the adding flag to false.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip
import java.time.LocalDate

internal class KittyAddSheet(
    private val trip: Trip,
    private val paise: Long?,
    private val uid: String,
    private val meId: String,
    private val whoState: MutableState<String?>,
    private val amountState: MutableState<String>,
    private val ui: Ui,
    private val dateState: MutableState<String>,
    private val addingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        run { ->
            Labeled("Who paid in") {
                Card(padding = 4.dp) {
                    // The ticked row is the one whose id matches whoState, and the current user's
                    // row reads "You" instead of their name.
                    for (p in trip.active) {
                        MenuRow(
                            if (p.id == meId) "You" else p.name,
                            trailing = {
                                Tick(whoState.value == p.id)
                            },
                            onClick = remember(p) {
                                {
                                    whoState.value = p.id
                                }
                            }
                        )
                    }
                }
            }
            Labeled("Amount (₹)") {
                // Any other character typed is dropped, so for example "1,250.50" becomes
                // "1250.50".
                Field(
                    amountState.value,
                    remember {
                        { v: String ->
                            // Keep only digits and the decimal point
                            amountState.value = v.replace(Regex("[^\\d.]"), "")
                        }
                    },
                    placeholder = "0",
                    keyboard = "money",
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Labeled("Date") {
                DateBox(ui.context, dateState.value, remember {
                    { v: String? ->
                        // A cleared date falls back to today
                        dateState.value = v ?: LocalDate.now().toString()
                    }
                })
            }
            // The button is enabled only when a payer is chosen and paise is a positive value, and
            // the non-null assertions in onClick rely on that guard.
            Btn(
                "Add",
                modifier = Modifier.fillMaxWidth(),
                enabled = whoState.value != null && paise != null && paise > 0,
                onClick = remember(trip, paise, uid) {
                    {
                        // The payer's display name is looked up from the trip and sent along with
                        // their id and the uid.
                        Cloud.addContribution(
                            trip.id,
                            whoState.value!!,
                            paise!!,
                            dateState.value,
                            trip.nameOf(whoState.value!!),
                            uid
                        )
                        addingState.value = false
                    }
                }
            )
        }
    }
}
