/*
 * Lists every contribution of the live trip in the order live.contributions holds them. Each row
 * shows the contributor's name, the formatted date and the amount. Names are looked up on the
 * trip, except for entries whose participantId equals meId, which show as "You".
 */
package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.LiveTrip
import com.ixvonex.tripmate.Texts
import com.ixvonex.tripmate.Trip

@Composable
internal fun ColumnScope.KittyContributionList(live: LiveTrip, meId: String, trip: Trip) {
    live.contributions.forEachIndexed { index, contribution ->
        if (index > 0) Divider()
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            val name = if (contribution.participantId == meId) "You" else trip.nameOf(contribution.participantId)
            // Weight 1f lets the name take the leftover width, which pushes the date and amount to
            // the row's end.
            Text(name, color = C.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(Texts.date(contribution.dateISO), color = C.muted, fontSize = 11.5.sp)
            HGap(10)
            MoneyText(contribution.amountPaise)
        }
    }
}
