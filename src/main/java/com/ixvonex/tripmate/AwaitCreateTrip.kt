package com.ixvonex.tripmate

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/** Suspends until the trip-creation write task completes. */
suspend fun Task<Void>.awaitCreate() { await() }
