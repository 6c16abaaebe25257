package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Trip

/** The name box on the add-guest row — the one that also adds the guest from its done action. */
@Composable internal fun AddGuestNameField(trip: Trip, uid: String, name: MutableState<String>, adding: MutableState<Boolean>) = Field(
    name.value, { name.value = it }, "Anil", Modifier.fillMaxWidth(),
    onDone = { if (name.value.isNotBlank()) { Cloud.addGuestParticipant(trip, name.value, uid); adding.value = false } },
)
