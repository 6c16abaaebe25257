package com.ixvonex.tripmate

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await

/**
 * The app's online data: sign-in (Firebase Auth) and every read and write of trips and user
 * records (Firestore).
 *
 * Layout: trips/{id} holds the trip fields Read.trip decodes, with the sub-collections expenses
 * (each with its own comments), kittyContributions, settlements, activity, itinerary and places;
 * users/{uid} holds name, upiId and hiddenTrips.
 *
 * Writes made from a tap are fire-and-forget, like Firestore's offline writes: they return at
 * once and the live listeners show the change. Every write to a trip also adds one activity entry
 * with a readable summary, which the History screen lists.
 */
object Cloud {
    /**
     * Guards init so the settings are read once and only one auth listener is ever added.
     */
    private var started = false
    private var projectId = ""
    private var webClientId = ""

    /** The online settings are present. */
    val configured: Boolean get() = projectId.isNotBlank()

    /** Google sign-in needs the OAuth web client id; without it only guest mode is offered. */
    val googleReady: Boolean get() = webClientId.isNotBlank()

    /** The signed-in user, kept in step with Firebase Auth so the UI follows sign-in and sign-out. */
    var user: FirebaseUser? by mutableStateOf(null)
        private set

    val uid: String? get() = user?.uid

    /** Changes saved on this phone that have not reached the server yet. */
    var pending: Int by mutableIntStateOf(0)
        private set

    /** Counts a started write in [pending] until its task completes, whatever the outcome. */
    private fun <T> track(task: Task<T>): Task<T> {
        // Counted when the write starts, so an offline write shows as pending until it reaches the
        // server or fails.
        pending++
        task.addOnCompleteListener(Runnable::run) { pending-- }
        return task
    }

    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    fun tripRef(id: String): DocumentReference = db.collection("trips").document(id)

    /** A fresh document id, for items that need their id before they are saved. */
    fun newId(): String = db.collection("trips").document().id

    /** Reads the online settings and starts following the signed-in user. Safe to call again. */
    fun init(context: Context) {
        if (started) return
        started = true
        projectId = context.getString(R.string.cloud_project_id).trim()
        webClientId = context.getString(R.string.google_web_client_id).trim()
        // Set at once so the UI has the current user before the listener's first call.
        user = auth.currentUser
        auth.addAuthStateListener { user = it.currentUser }
    }

    // --- Sign-in ----------------------------------------------------------------------------

    /**
     * Google sign-in through the Credential Manager; [extraOptions] are offered alongside the
     * Google account choice. A guest is linked to the Google account, keeping their uid and trips;
     * when that account already has its own user, that user is signed in instead. Gives the Google
     * display name, or a SignInProblem with a sentence for the user.
     */
    suspend fun signInWithGoogle(activity: Activity, extraOptions: List<CredentialOption>): Result<String?> {
        if (!googleReady) return Result.failure(SignInProblem("Google sign-in is not switched on yet. Please use it as a guest for now."))
        val google = try {
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(webClientId)
                .setFilterByAuthorizedAccounts(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .apply { extraOptions.forEach { addCredentialOption(it) } }
                .build()
            // Suspends while the account picker is shown.
            val credential = CredentialManager.create(activity).getCredential(activity, request).credential
            // The extra options can give back other credential kinds; only a Google ID token is
            // accepted here.
            if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                return Result.failure(SignInProblem("That was not a Google account. Please pick your Google account."))
            }
            GoogleIdTokenCredential.createFrom(credential.data)
        } catch (e: GetCredentialCancellationException) {
            return Result.failure(SignInProblem("Sign-in was cancelled."))
        } catch (e: NoCredentialException) {
            return Result.failure(SignInProblem("There is no Google account on this phone. Add one in the phone's settings, then try again."))
        } catch (e: GetCredentialException) {
            return Result.failure(SignInProblem("Google sign-in did not finish. Please try again."))
        } catch (e: Exception) {
            return Result.failure(SignInProblem("Google did not answer. Please try again."))
        }
        return try {
            val firebaseCredential = GoogleAuthProvider.getCredential(google.idToken, null)
            // Only an anonymous user is linked; a signed-in Google user is simply signed in again.
            val guest = auth.currentUser?.takeIf { it.isAnonymous }
            val signed = if (guest != null) {
                try {
                    // Linking keeps the guest's uid, so memberUids and participant uids stay
                    // valid.
                    guest.linkWithCredential(firebaseCredential).await()
                } catch (e: Exception) {
                    // The Google account already belongs to another user: sign in as that user.
                    auth.signInWithCredential(firebaseCredential).await()
                }
            } else auth.signInWithCredential(firebaseCredential).await()
            // Falls back to currentUser when the result carries no user.
            user = signed.user ?: auth.currentUser
            Result.success(google.displayName ?: signed.user?.displayName)
        } catch (e: Exception) {
            Result.failure(SignInProblem("Could not sign in. Please check the internet and try again."))
        }
    }

    /** Signs in as a guest on this phone. */
    suspend fun signInAsGuest(): Result<Unit> = runCatching {
        // Any failure comes back as a failed Result rather than a thrown exception.
        val result = auth.signInAnonymously().await()
        user = result.user ?: auth.currentUser
    }

    /** Stops every live listener, signs out and, for a Google user, forgets the chosen Google account. */
    suspend fun signOut(context: Context) {
        // Listeners are stopped before the sign-out, so none keeps reading after the user is gone.
        Live.stopAll()
        // Read before the sign-out, which clears [user].
        val google = user?.isAnonymous == false
        auth.signOut()
        user = null
        // A failure to forget the account is ignored; the sign-out has already happened.
        if (google) runCatching { CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest()) }
    }

    // --- User record ------------------------------------------------------------------------

    suspend fun ensureUserDoc(uid: String, name: String) {
        // Merge keeps upiId and hiddenTrips. This call waits for its write, unlike the tap writes.
        track(db.collection("users").document(uid).set(mapOf("name" to name), SetOptions.merge())).await()
    }

    fun saveUpi(uid: String, upi: String?) {
        // A null upi is written as a null value, not removed from the document.
        track(db.collection("users").document(uid).set(mapOf("upiId" to upi), SetOptions.merge()))
    }

    /** Takes a trip off (or puts it back on) this user's list; the others keep it. */
    fun hideTrip(uid: String, tripId: String, hidden: Boolean) {
        // arrayUnion adds the id only if absent, so hiding twice leaves one entry; merge creates
        // the user record if missing.
        track(db.collection("users").document(uid).set(
            mapOf("hiddenTrips" to if (hidden) FieldValue.arrayUnion(tripId) else FieldValue.arrayRemove(tripId)),
            SetOptions.merge(),
        ))
    }

    // --- Writes with their activity entry ---------------------------------------------------

    private fun activity(tripId: String, uid: String, action: String, targetType: String, targetId: String?, summary: String) =
        tripRef(tripId).collection("activity").document() to mapOf(
            "actorUid" to uid, "action" to action, "targetType" to targetType, "targetId" to targetId,
            "summary" to summary, "at" to System.currentTimeMillis(),
        )

    /** One batch: the change itself plus its activity entry, applied together. */
    private fun write(
        tripId: String, uid: String, action: String, targetType: String, targetId: String?, summary: String,
        change: WriteBatch.() -> Unit,
    ): Task<Void> {
        // The entry goes in the same batch as the change, so both apply or neither does.
        val (ref, entry) = activity(tripId, uid, action, targetType, targetId, summary)
        return track(db.batch().apply { change(); set(ref, entry) }.commit())
    }

    /** Commits many writes in batches small enough for Firestore, waiting for each. */
    private suspend fun commitAll(changes: List<WriteBatch.() -> Unit>) {
        // Firestore caps a batch at 500 writes. Example: 950 changes commit as 400, 400 and 150,
        // one after another. Chunks are separate commits, so a failure leaves the earlier ones
        // written.
        changes.chunked(400).forEach { part -> track(db.batch().apply { part.forEach { it() } }.commit()).await() }
    }

    private fun money(m: Map<String, Any?>) = Fmt.money(Read.long(m["amountPaise"]))

    /**
     * A blank description falls back to the category's label, and a missing category to "misc".
     */
    private fun label(m: Map<String, Any?>) =
        Read.str(m["description"]).orEmpty().ifBlank { category(Read.str(m["category"]) ?: "misc").label }

    // --- Trips ------------------------------------------------------------------------------

    data class NewTrip(
        val name: String,
        val start: String?,
        val end: String?,
        val destination: String?,
        val budgetPaise: Long?,
        val cover: String?,
        val guests: List<String>,
    )

    /**
     * Every field is written, nulls included, so create and restore store the same shape.
     */
    private fun tripData(t: Trip): Map<String, Any?> = linkedMapOf(
        "name" to t.name,
        "startDate" to t.startDate,
        "endDate" to t.endDate,
        "createdBy" to t.createdBy,
        "memberUids" to t.memberUids,
        "participants" to t.participants.map { it.toMap() },
        "kittyEnabled" to t.kittyEnabled,
        "kittyHolderParticipantId" to t.kittyHolderParticipantId,
        "archived" to t.archived,
        "createdAt" to t.createdAt,
        "destination" to t.destination,
        "budgetPaise" to t.budgetPaise,
        "categoryBudgets" to t.categoryBudgets,
        "cover" to t.cover,
        "transport" to t.transport,
        "stay" to t.stay,
    )

    /** Creates a trip with you and the guests as travellers, and you as its only member. */
    suspend fun createTrip(trip: NewTrip, uid: String, myName: String): String {
        // The id exists before the write so the activity entry can point at it.
        val ref = db.collection("trips").document()
        val now = System.currentTimeMillis()
        val me = Participant(newId(), myName.trim(), uid, null, true, uid, now)
        val guests = trip.guests.map { Participant(newId(), it.trim(), null, null, true, uid, now) }
        val t = Trip(
            id = ref.id, name = trip.name.trim(),
            startDate = trip.start?.ifBlank { null }, endDate = trip.end?.ifBlank { null },
            createdBy = uid, memberUids = listOf(uid), participants = listOf(me) + guests,
            kittyEnabled = false, kittyHolderParticipantId = null, archived = false, createdAt = now,
            destination = trip.destination?.ifBlank { null }, budgetPaise = trip.budgetPaise, cover = trip.cover,
        )
        val (actRef, entry) = activity(ref.id, uid, "create", "trip", ref.id, "Created the trip")
        // The trip and its "create" entry are saved in one batch.
        track(db.batch().apply { set(ref, tripData(t)); set(actRef, entry) }.commit()).awaitCreate()
        return ref.id
    }

    /**
     * Writes a backed-up trip as a new trip under [name], owned by you: the chosen traveller
     * becomes you, the others are left free to be claimed when they join again.
     */
    suspend fun restoreTrip(bundle: TripBundle, chosenParticipantId: String, uid: String, name: String): String {
        val ref = db.collection("trips").document()
        val old = bundle.trip
        // copy keeps every other trip setting from the backup. Only the chosen traveller keeps a
        // uid, and you are the only member.
        val t = old.copy(
            id = ref.id, name = name, createdBy = uid, memberUids = listOf(uid),
            participants = old.participants.map { p -> p.copy(uid = if (p.id == chosenParticipantId) uid else null) },
            createdAt = System.currentTimeMillis(),
        )
        // The trip is written on its own first; the rest follows in chunks, so a failure part-way
        // leaves a trip with only some of its items.
        track(tripRef(ref.id).set(tripData(t))).awaitCreate()
        val changes = ArrayList<WriteBatch.() -> Unit>()
        // Expenses keep their backed-up ids because the comments below are written under those
        // same ids.
        bundle.expenses.forEach { e ->
            val data = Write.expenseData(e.description, e.category, e.dateISO, e.amountPaise, e.fromKitty, e.paidBy, e.splitType, e.splits) +
                mapOf(
                    "createdBy" to e.createdBy, "createdAt" to e.createdAt, "updatedBy" to e.updatedBy, "updatedAt" to e.updatedAt,
                    "deleted" to e.deleted, "receiptPath" to e.receiptPath, "fuel" to e.fuel?.toMap(),
                )
            // Each lambda holds its data now and runs later inside commitAll.
            changes += { set(ref.collection("expenses").document(e.id), data) }
        }
        bundle.contributions.forEach { c ->
            changes += {
                set(ref.collection("kittyContributions").document(c.id.ifEmpty { newId() }), mapOf(
                    "participantId" to c.participantId, "amountPaise" to c.amountPaise, "dateISO" to c.dateISO,
                    "createdBy" to c.createdBy, "createdAt" to c.createdAt,
                ))
            }
        }
        bundle.settlements.forEach { s ->
            changes += {
                set(ref.collection("settlements").document(s.id.ifEmpty { newId() }), mapOf(
                    "fromParticipantId" to s.fromParticipantId, "toParticipantId" to s.toParticipantId,
                    "amountPaise" to s.amountPaise, "method" to s.method, "note" to s.note,
                    "createdBy" to s.createdBy, "createdAt" to s.createdAt,
                ))
            }
        }
        bundle.activity.forEach { a ->
            changes += {
                set(ref.collection("activity").document(a.id.ifEmpty { newId() }), mapOf(
                    "actorUid" to a.actorUid, "action" to a.action, "targetType" to a.targetType,
                    "targetId" to a.targetId, "summary" to a.summary, "at" to a.at,
                ))
            }
        }
        bundle.comments.forEach { (expenseId, list) ->
            list.forEach { c ->
                changes += {
                    set(ref.collection("expenses").document(expenseId).collection("comments").document(c.id.ifEmpty { newId() }),
                        mapOf("authorUid" to c.authorUid, "text" to c.text, "createdAt" to c.createdAt))
                }
            }
        }
        // The restore entry is the last change, so it lands in the final chunk.
        val (actRef, entry) = activity(ref.id, uid, "restore", "trip", ref.id, "Restored the trip from a backup")
        changes += { set(actRef, entry) }
        commitAll(changes)
        return ref.id
    }

    /** The whole trip, read once; with [history] also its activity and every expense's comments. */
    suspend fun fetchBundle(tripId: String, history: Boolean): TripBundle {
        val ref = tripRef(tripId)
        val snap = ref.get().await()
        if (!snap.exists()) throw IllegalStateException("This trip is no longer there.")
        // A document with no data is read as an empty map.
        val trip = Read.trip(snap.id, snap.data ?: emptyMap())
        val expenses = Read.sortExpenses(ref.collection("expenses").get().await().documents
            .map { Read.expense(it.id, it.data ?: emptyMap()) })
        val contributions = ref.collection("kittyContributions").get().await().documents
            .map { Read.contribution(it.id, it.data ?: emptyMap()) }.sortedWith(ContributionCreatedAtDesc())
        val settlements = ref.collection("settlements").get().await().documents
            .map { Read.settlement(it.id, it.data ?: emptyMap()) }.sortedWith(SettlementCreatedAtDesc())
        // Without [history] the activity and comments are not read, saving one query per expense.
        if (!history) return TripBundle(trip, expenses, contributions, settlements)
        val activity = ref.collection("activity").get().await().documents
            .map { Read.activity(it.id, it.data ?: emptyMap()) }.sortedWith(ActivityAtDesc())
        // One comments query per expense, run in turn; deleted expenses are included, and expenses
        // with no comments are left out of the map.
        val comments = expenses.associate { e ->
            e.id to ref.collection("expenses").document(e.id).collection("comments").get().await().documents
                .map { Read.comment(it.id, it.data ?: emptyMap()) }.sortedWith(CommentCreatedAtAsc())
        }.filterValues { it.isNotEmpty() }
        return TripBundle(trip, expenses, contributions, settlements, activity, comments)
    }

    /** The trip's name for an invite, or null when the trip cannot be found. */
    suspend fun inviteName(tripId: String): String? =
        runCatching { tripRef(tripId).get().await().getString("name") }.getOrNull()

    fun updateTripMeta(trip: Trip, fields: Map<String, Any?>, uid: String) {
        // Keys not listed, such as the kitty fields, add no label. Example: name, startDate,
        // endDate and cover give "Changed the trip's name, dates and cover".
        val labels = fields.keys.mapNotNull {
            when (it) {
                "name" -> "name"
                "startDate", "endDate" -> "dates"
                "destination" -> "destination"
                "budgetPaise" -> "budget"
                "categoryBudgets" -> "category budgets"
                "cover" -> "cover"
                "transport" -> "transport"
                "stay" -> "stay"
                else -> null
            }
        }.distinct()
        val holder = fields["kittyHolderParticipantId"] as? String
        // Kitty changes win the summary over any other fields in the same edit.
        val summary = when {
            fields["kittyEnabled"] == true -> "Turned on the kitty"
            fields["kittyEnabled"] == false -> "Turned off the kitty"
            holder != null -> "${trip.nameOf(holder)} now holds the kitty"
            labels.isEmpty() -> "Edited the trip details"
            else -> "Changed the trip's " + if (labels.size == 1) labels[0]
                else labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        }
        // update, not set: it fails when the trip document no longer exists.
        write(trip.id, uid, "edit", "trip", trip.id, summary) { update(tripRef(trip.id), fields) }
    }

    fun setArchived(trip: Trip, archived: Boolean, uid: String) {
        write(trip.id, uid, if (archived) "archive" else "reopen", "trip", trip.id,
            if (archived) "Archived the trip" else "Reopened the trip") {
            update(tripRef(trip.id), mapOf("archived" to archived))
        }
    }

    /** Deletes the trip for everyone: the trip and everything under it. */
    suspend fun deleteTrip(id: String) {
        val ref = tripRef(id)
        val docs = ArrayList<DocumentReference>()
        // Firestore does not delete sub-collections with their parent, so every document under the
        // trip is listed by hand.
        for (col in listOf("expenses", "kittyContributions", "settlements", "activity", "itinerary", "places")) {
            ref.collection(col).get().await().documents.forEach { d ->
                if (col == "expenses") d.reference.collection("comments").get().await().documents.forEach { docs += it.reference }
                docs += d.reference
            }
        }
        // The trip comes last, so it is removed only in the final chunk.
        docs += ref
        // The explicit type arguments make each lambda a WriteBatch receiver.
        commitAll(docs.map<DocumentReference, WriteBatch.() -> Unit> { d -> { delete(d) } })
    }

    suspend fun deleteTripForEveryone(trip: Trip) = deleteTrip(trip.id)

    // --- Travellers and members -------------------------------------------------------------

    fun addGuestParticipant(trip: Trip, name: String, uid: String) {
        // Guests start with no uid, so one who joins later can claim them.
        val p = Participant(newId(), name.trim(), null, null, true, uid, System.currentTimeMillis())
        write(trip.id, uid, "add", "participant", p.id, "Added ${p.name}") {
            // arrayUnion appends the map unless an identical one is already stored.
            update(tripRef(trip.id), mapOf("participants" to FieldValue.arrayUnion(p.toMap())))
        }
    }

    /**
     * Changes a traveller's name, UPI id or whether they are on the trip. A name or UPI id given
     * means an edit of both: a null or blank UPI id then clears it.
     */
    fun updateParticipant(
        trip: Trip, pid: String, name: String? = null, upi: String? = null, active: Boolean? = null, by: String,
    ) {
        // An unknown pid writes nothing.
        val old = trip.participants.firstOrNull { it.id == pid } ?: return
        // Passing only a name also clears the UPI id.
        val edit = name != null || upi != null
        val p = old.copy(
            name = name?.trim() ?: old.name,
            upiId = if (edit) upi?.trim()?.ifEmpty { null } else old.upiId,
            active = active ?: old.active,
        )
        // Removal wins over a rename in the summary; a rename plus a return reads as a rename.
        val summary = when {
            active == false && old.active -> "Removed ${old.name} from the trip"
            p.name != old.name -> "Renamed ${old.name} to ${p.name}"
            active == true && !old.active -> "Brought ${p.name} back to the trip"
            else -> "Updated ${p.name}'s details"
        }
        write(trip.id, by, "edit", "participant", pid, summary) {
            // The array written is built from [trip] as given and replaces the stored one.
            update(tripRef(trip.id), mapOf("participants" to trip.participants.map { (if (it.id == pid) p else it).toMap() }))
        }
    }

    /**
     * Moves every payment, split, kitty contribution and settlement of [from] onto [into] (rows of
     * the same person are added together), then retires [from].
     */
    suspend fun mergeParticipants(trip: Trip, from: String, into: String, uid: String) {
        val ref = tripRef(trip.id)
        val now = System.currentTimeMillis()
        val changes = ArrayList<WriteBatch.() -> Unit>()
        ref.collection("expenses").get().await().documents.forEach { d ->
            val e = Read.expense(d.id, d.data ?: emptyMap())
            // Expenses without [from] are skipped, so their updatedBy and updatedAt stay as they
            // were.
            if (e.paidBy.none { it.participantId == from } && e.splits.none { it.participantId == from }) return@forEach
            // Rows of the same person are added together. Example: payers from 300 and into 500
            // become one row, into 800.
            val paidBy = e.paidBy.groupBy { if (it.participantId == from) into else it.participantId }
                .map { (id, rows) -> Payer(id, rows.sumOf { it.amountPaise }) }
            val splits = e.splits.groupBy { if (it.participantId == from) into else it.participantId }
                .map { (id, rows) -> Split(id, rows.sumOf { it.valuePaise }) }
            changes += {
                update(d.reference, mapOf(
                    "paidBy" to Write.payers(paidBy), "splits" to Write.splits(splits),
                    "updatedBy" to uid, "updatedAt" to now,
                ))
            }
        }
        ref.collection("kittyContributions").get().await().documents.forEach { d ->
            if (d.getString("participantId") == from) changes += { update(d.reference, mapOf("participantId" to into)) }
        }
        ref.collection("settlements").get().await().documents.forEach { d ->
            val fields = buildMap {
                if (d.getString("fromParticipantId") == from) put("fromParticipantId", into)
                if (d.getString("toParticipantId") == from) put("toParticipantId", into)
            }
            if (fields.isNotEmpty()) changes += { update(d.reference, fields) }
        }
        val source = trip.participants.firstOrNull { it.id == from }
        val target = trip.participants.firstOrNull { it.id == into }
        // A member's own phone stays with them: their uid moves onto the target if it has none.
        val moveUid = source?.uid != null && target?.uid == null
        val participants = trip.participants.map {
            when (it.id) {
                // [from] stays in the list, inactive, so its name still shows on older entries.
                from -> it.copy(active = false, uid = if (moveUid) null else it.uid)
                into -> if (moveUid) it.copy(uid = source?.uid) else it
                else -> it
            }
        }
        val tripFields = buildMap<String, Any?> {
            put("participants", participants.map { it.toMap() })
            // The kitty passes to [into] only if [from] held it.
            if (trip.kittyHolderParticipantId == from) put("kittyHolderParticipantId", into)
        }
        // The trip update and the merge entry are the last changes, after every expense,
        // contribution and settlement.
        changes += { update(ref, tripFields) }
        val (actRef, entry) = activity(trip.id, uid, "merge", "participant", into,
            "Merged ${trip.nameOf(from)} into ${trip.nameOf(into)}")
        changes += { set(actRef, entry) }
        commitAll(changes)
    }

    /** Joins as the traveller [pid], or, with no pid, as a new traveller named [newName]. */
    suspend fun claimParticipant(trip: Trip, uid: String, pid: String?, newName: String?) {
        val now = System.currentTimeMillis()
        val fields = HashMap<String, Any?>()
        // arrayUnion keeps a repeated join from adding the uid twice.
        fields["memberUids"] = FieldValue.arrayUnion(uid)
        val summary: String
        val target: String
        if (pid != null) {
            // Any uid already on that traveller is replaced.
            fields["participants"] = trip.participants.map { (if (it.id == pid) it.copy(uid = uid) else it).toMap() }
            summary = "Joined as ${trip.nameOf(pid)}"
            target = pid
        } else {
            // A null [newName] gives a traveller with an empty name.
            val p = Participant(newId(), newName.orEmpty().trim(), uid, null, true, uid, now)
            fields["participants"] = FieldValue.arrayUnion(p.toMap())
            summary = "${p.name} joined the trip"
            target = p.id
        }
        // Membership and the traveller change go in one update, and the call waits for it before
        // returning.
        write(trip.id, uid, "join", "participant", target, summary) { update(tripRef(trip.id), fields) }.await()
    }

    /** Becomes a member of the trip (able to read and write it) without picking a traveller yet. */
    suspend fun joinAsMember(tripId: String, uid: String) {
        write(tripId, uid, "join", "member", uid, "Joined the trip") {
            update(tripRef(tripId), mapOf("memberUids" to FieldValue.arrayUnion(uid)))
        }.await()
    }

    // --- Money ------------------------------------------------------------------------------

    /** [name] is the contributor's name, for the history line. */
    fun addContribution(tripId: String, pid: String, paise: Long, dateISO: String, name: String, uid: String) {
        // The document is made first so the activity entry can carry its id.
        val ref = tripRef(tripId).collection("kittyContributions").document()
        write(tripId, uid, "add", "contribution", ref.id, "$name put ${Fmt.money(paise)} into the kitty") {
            set(ref, mapOf(
                "participantId" to pid, "amountPaise" to paise, "dateISO" to dateISO,
                "createdBy" to uid, "createdAt" to System.currentTimeMillis(),
            ))
        }
    }

    fun addSettlement(
        tripId: String, from: String, to: String, paise: Long, method: String, note: String?,
        fromName: String, toName: String, uid: String,
    ) {
        val ref = tripRef(tripId).collection("settlements").document()
        write(tripId, uid, "add", "settlement", ref.id, "$fromName paid $toName ${Fmt.money(paise)}") {
            set(ref, mapOf(
                "fromParticipantId" to from, "toParticipantId" to to, "amountPaise" to paise,
                "method" to method, "note" to note, "createdBy" to uid, "createdAt" to System.currentTimeMillis(),
            ))
        }
    }

    // --- Expenses ---------------------------------------------------------------------------

    /** Adds ([expenseId] null) or updates an expense; gives its id. */
    fun saveExpense(tripId: String, expenseId: String?, data: Map<String, Any?>, uid: String): String {
        val now = System.currentTimeMillis()
        val ref = tripRef(tripId).collection("expenses").let { if (expenseId == null) it.document() else it.document(expenseId) }
        val what = "${label(data)} · ${money(data)}"
        if (expenseId == null) {
            write(tripId, uid, "add", "expense", ref.id, "Added $what") {
                set(ref, data + mapOf("createdBy" to uid, "createdAt" to now, "deleted" to false))
            }
        } else {
            write(tripId, uid, "edit", "expense", ref.id, "Edited $what") {
                // update leaves createdBy and createdAt as stored, and fails if the expense is
                // gone.
                update(ref, data + mapOf("updatedBy" to uid, "updatedAt" to now))
            }
        }
        return ref.id
    }

    /** Marks the expense deleted; it stays in the trip's history. */
    fun deleteExpense(tripId: String, expense: Expense, uid: String) {
        // The same label rule as label(): a blank description shows the category.
        val what = expense.description.ifBlank { category(expense.category).label } + " · " + Fmt.money(expense.amountPaise)
        write(tripId, uid, "delete", "expense", expense.id, "Deleted $what") {
            // A soft delete: the document and its comments remain.
            update(tripRef(tripId).collection("expenses").document(expense.id), mapOf(
                "deleted" to true, "updatedBy" to uid, "updatedAt" to System.currentTimeMillis(),
            ))
        }
    }

    fun addComment(tripId: String, expenseId: String, text: String, uid: String) {
        val ref = tripRef(tripId).collection("expenses").document(expenseId).collection("comments").document()
        // The summary quotes up to 80 characters; the full text is stored. targetId is the
        // expense, not the comment.
        write(tripId, uid, "add", "comment", expenseId, "Commented: “${text.take(80)}”") {
            set(ref, mapOf("authorUid" to uid, "text" to text, "createdAt" to System.currentTimeMillis()))
        }
    }

    // --- Plan and places --------------------------------------------------------------------

    fun savePlanItem(tripId: String, item: PlanItem, uid: String, isNew: Boolean) {
        // set without merge replaces the whole item, so fields not in toMap are dropped.
        val ref = tripRef(tripId).collection("itinerary").document(item.id.ifEmpty { newId() })
        val summary = when {
            isNew -> "Added ${item.title} to the plan"
            // A done item is summarised as ticked off even when other fields changed too.
            item.done -> "Ticked off ${item.title}"
            else -> "Updated ${item.title} in the plan"
        }
        write(tripId, uid, if (isNew) "add" else "edit", "plan", ref.id, summary) { set(ref, item.toMap()) }
    }

    fun deletePlanItem(tripId: String, itemId: String, uid: String) {
        write(tripId, uid, "delete", "plan", itemId, "Removed an item from the plan") {
            // The activity entry is written even if the item was already gone.
            delete(tripRef(tripId).collection("itinerary").document(itemId))
        }
    }

    fun savePlace(tripId: String, place: Place, uid: String, isNew: Boolean) {
        // An empty id gets a new one; set replaces the whole place.
        val ref = tripRef(tripId).collection("places").document(place.id.ifEmpty { newId() })
        val summary = when {
            isNew -> "Saved the place ${place.name}"
            place.visited -> "Visited ${place.name}"
            else -> "Updated the place ${place.name}"
        }
        write(tripId, uid, if (isNew) "add" else "edit", "place", ref.id, summary) { set(ref, place.toMap()) }
    }

    fun deletePlace(tripId: String, placeId: String, uid: String) {
        write(tripId, uid, "delete", "place", placeId, "Removed a saved place") {
            delete(tripRef(tripId).collection("places").document(placeId))
        }
    }
}
