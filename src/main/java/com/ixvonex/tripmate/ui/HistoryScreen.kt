package com.ixvonex.tripmate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Activity
import com.ixvonex.tripmate.ActivityAtDesc
import com.ixvonex.tripmate.Fmt
import com.ixvonex.tripmate.Live

/** The trip's activity feed, newest first. */
@Composable
fun HistoryScreen(ui: Ui, tripId: String) {
    val live = Live.trip(tripId)
    val trip = live.trip ?: run {
        if (live.loading) {
            Column(Modifier.fillMaxSize().background(C.bg)) { TopBar("History", ui::back); Loading() }
        } else TripGone(ui, "History")
        return
    }
    val acts = live.activity.sortedWith(ActivityAtDesc())
    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar("History", ui::back, trip.name)
        if (acts.isEmpty()) EmptyState("", "Nothing here yet", "Changes to this trip show up here.", Ic.clock)
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 30.dp)) {
            items(acts.size, key = ItemKeyLookup({ (it as Activity).id }, acts),
                contentType = ItemContentTypeLookup(NoContentType, acts)) { i ->
                val a = acts[i]
                // The actor is whoever on the trip holds that account; anyone else is "Someone".
                val who = trip.participants.firstOrNull { it.uid == a.actorUid }?.name ?: "Someone"
                if (i > 0) Divider()
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(who, 36.dp)
                    HGap(12)
                    Column(Modifier.weight(1f)) {
                        Text(who, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Sub(a.summary, size = 13.5f)
                    }
                    HGap(10)
                    Text(Fmt.timeAgo(a.at), color = C.muted, fontSize = 12.sp)
                }
            }
        }
    }
}
