package com.ixvonex.tripmate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The name box on the edit sheet. */
@Composable internal fun EditNameField(name: MutableState<String>) = Field(name.value, { name.value = it }, "Name", Modifier.fillMaxWidth())
