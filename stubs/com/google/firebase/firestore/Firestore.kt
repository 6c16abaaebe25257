// Stand-in for Firebase Cloud Firestore, which is not available here: an in-memory document store
// with the same API shape (references, queries, snapshots, listeners, completed Tasks).
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class FirebaseFirestore private constructor() {
    /** Document path ("trips/abc/expenses/x") to its fields. Stored maps are never mutated. */
    private var docs = HashMap<String, Map<String, Any?>>()
    private val watchers = ArrayList<Watcher<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch(this)

    /** Empties the store. */
    fun clearPersistence(): Task<Void> = commit(listOf(Op.Clear))

    internal sealed class Op {
        object Clear : Op()
        class Set(val path: String, val data: Map<String, Any?>, val merge: Boolean) : Op()
        class Update(val path: String, val data: Map<String, Any?>) : Op()
        class Delete(val path: String) : Op()
    }

    /** Applies all ops at once, or none if an update targets a missing document. */
    internal fun commit(ops: List<Op>): Task<Void> = synchronized(this) {
        val next = HashMap(docs)
        for (op in ops) when (op) {
            Op.Clear -> next.clear()
            is Op.Set -> next[op.path] = applyFields(next[op.path]?.takeIf { op.merge }, op.data)
            is Op.Update -> next[op.path] = applyFields(
                next[op.path] ?: return Tasks.forException(
                    FirebaseFirestoreException("No document to update: ${op.path}", FirebaseFirestoreException.Code.NOT_FOUND)),
                op.data)
            is Op.Delete -> next.remove(op.path)
        }
        docs = next
        watchers.forEach { it.check() }
        // The write Task is already complete when it is returned, and listeners see the change at
        // once, unlike Firestore, where a write Task completes only once the backend acknowledges
        // it.
        Tasks.forResult(null)
    }

    private fun applyFields(old: Map<String, Any?>?, fields: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old ?: emptyMap())
        for ((k, v) in fields) when (v) {
            is FieldValue.ArrayUnion -> out[k] = ArrayList((old?.get(k) as? List<*>).orEmpty()).also { l ->
                v.items.forEach { if (it !in l) l += it }
            }
            is FieldValue.ArrayRemove -> out[k] = (old?.get(k) as? List<*>).orEmpty().filter { it !in v.items }
            else -> out[k] = norm(v)
        }
        return out
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** Documents directly in collection [col], in id order, keeping those [keep] accepts. */
    internal fun list(col: String, keep: (Map<String, Any?>) -> Boolean): List<Pair<String, Map<String, Any?>>> =
        synchronized(this) {
            docs.entries.filter { (p, d) -> p.substringBeforeLast('/') == col && keep(d) }
                .map { it.key to it.value }.sortedBy { it.first.substringAfterLast('/') }
        }

    /** One listener: [state] is what it watches; a changed state is delivered as [build] of it. */
    private inner class Watcher<T>(
        val state: () -> Any?, val build: (Any?) -> T, val listener: EventListener<T>,
    ) : ListenerRegistration {
        private var last: Any? = Unset
        @Volatile private var active = true

        fun check() {
            val s = state()
            if (s == last) return
            last = s
            val value = build(s)
            main.post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { watchers.remove(this) }
        }
    }

    private object Unset

    internal fun <T> listen(state: () -> Any?, build: (Any?) -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(this) { Watcher(state, build, listener).also { watchers += it; it.check() } }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared

        private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        internal fun autoId() = String(CharArray(20) { CHARS[Random.nextInt(CHARS.length)] })

        /** Deep copy; whole numbers become Long and fractions Double. */
        internal fun norm(v: Any?): Any? = when (v) {
            is Int, is Long, is Short, is Byte -> (v as Number).toLong()
            is Float, is Double -> (v as Number).toDouble()
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = norm(x) } }
            is Iterable<*> -> v.map(::norm)
            is Array<*> -> v.map(::norm)
            else -> v
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val colPath: String,
    private val arrayContains: List<Pair<String, Any?>>,
) {
    /**
     * Every added filter is simply ANDed with the earlier ones here, unlike Firestore, which
     * throws IllegalArgumentException when a query has more than one array-contains filter.
     */
    fun whereArrayContains(field: String, value: Any): Query =
        Query(firestore, colPath, arrayContains + (field to FirebaseFirestore.norm(value)))

    private fun rows() = firestore.list(colPath) { d -> arrayContains.all { (f, v) -> (d[f] as? List<*>)?.contains(v) == true } }

    private fun snapshot(rows: List<Pair<String, Map<String, Any?>>>) =
        QuerySnapshot(rows.map { (p, d) -> DocumentSnapshot(DocumentReference(firestore, p), d) })

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)
    /**
     * The source is ignored, so every read comes from the in-memory store, unlike Firestore, where
     * SERVER and CACHE choose where the data comes from and a CACHE read can fail.
     */
    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(snapshot(rows()))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ rows() }, { snapshot(it as List<Pair<String, Map<String, Any?>>>) }, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {
    val id: String get() = colPath.substringAfterLast('/')
    val path: String get() = colPath

    fun document(): DocumentReference = document(FirebaseFirestore.autoId())
    fun document(id: String) = DocumentReference(firestore, "$colPath/$id")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun set(data: Map<String, Any?>): Task<Void> = set(data, SetOptions.replace)
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Op.Set(path, data, options.merge)))
    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Op.Update(path, data)))
    fun delete(): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Op.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ firestore.read(path) }, { DocumentSnapshot(this, it as Map<String, Any?>?) }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, fields: Map<String, Any?>?) {
    private val fields = FirebaseFirestore.norm(fields) as Map<String, Any?>?
    val id: String get() = reference.id
    /**
     * isFromCache is always false in this stub, unlike Firestore, where snapshots served from the
     * local cache report true.
     */
    val metadata = SnapshotMetadata(false)

    fun exists() = fields != null
    val data: Map<String, Any>? get() = FirebaseFirestore.norm(fields) as Map<String, Any>?

    operator fun get(field: String): Any? = FirebaseFirestore.norm(fields?.get(field))
    /**
     * A field of another type gives null in this stub, unlike Firestore, which throws a
     * RuntimeException when the field is not a String.
     */
    fun getString(field: String) = fields?.get(field) as? String
    fun getBoolean(field: String) = fields?.get(field) as? Boolean
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val ops = ArrayList<FirebaseFirestore.Op>()
    private fun copy(data: Map<String, Any?>) = FirebaseFirestore.norm(data) as Map<String, Any?>

    fun set(ref: DocumentReference, data: Map<String, Any?>) = set(ref, data, SetOptions.replace)
    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        apply { ops += FirebaseFirestore.Op.Set(ref.path, copy(data), options.merge) }
    fun update(ref: DocumentReference, data: Map<String, Any?>) =
        apply { ops += FirebaseFirestore.Op.Update(ref.path, copy(data)) }
    fun delete(ref: DocumentReference) = apply { ops += FirebaseFirestore.Op.Delete(ref.path) }
    /**
     * The batch keeps its ops and can be committed again, unlike Firestore, which throws
     * IllegalStateException when a batch is reused after commit.
     */
    fun commit(): Task<Void> = firestore.commit(ops.toList())
}
