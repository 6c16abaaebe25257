package com.ixvonex.tripmate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receiver for the background reminders tick. On boot it reschedules the next alarm; otherwise it
 * runs one tick in a coroutine, with goAsync keeping the broadcast alive until it finishes. A failed
 * tick is swallowed.
 */
class NudgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Cloud is initialised before any branch, since a broadcast can start a fresh process.
        Cloud.init(app)
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Nudges.schedule(app)
            return
        }
        // goAsync holds the broadcast open past onReceive; finish in finally releases it even when
        // the tick throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try { Nudges.runOnce(app) } catch (_: Exception) {} finally { pending.finish() }
        }
    }
}
