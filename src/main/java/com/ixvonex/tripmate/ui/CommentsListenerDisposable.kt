/*
 * Adapts a Firestore listener registration into the result a Compose DisposableEffect returns, so
 * disposal detaches the listener.
 */
package com.ixvonex.tripmate.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

// Removes the comments listener when disposed.
class CommentsListenerDisposable(private val reg: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() = reg.remove()
}
