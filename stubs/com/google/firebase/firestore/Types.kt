// Stand-in for the small Firebase Cloud Firestore types (not available here): listener and
// registration interfaces, errors, read sources, set options, field values and metadata.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code {
        /**
         * Only two codes here, where Firestore defines many more.
         */
        NOT_FOUND, PERMISSION_DENIED
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val replace = SetOptions(false)
        @JvmStatic fun merge() = SetOptions(true)
    }
}

/** Markers that a write applies to the stored field instead of storing them. */
abstract class FieldValue internal constructor() {
    internal class ArrayUnion(val items: List<Any?>) : FieldValue()
    internal class ArrayRemove(val items: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue =
            ArrayUnion(FirebaseFirestore.norm(elements.toList()) as List<Any?>)
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue =
            ArrayRemove(FirebaseFirestore.norm(elements.toList()) as List<Any?>)
    }
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)
