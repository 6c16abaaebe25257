// Stand-in for Firebase Authentication, which is not available here: guest and Google sign-in kept
// in memory for the process lifetime, with no network.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    /** Account key (email, else token) to uid, so the same Google account signs in as the same user. */
    private val accounts = HashMap<String, String>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    /** An already signed-in guest is kept; otherwise a new guest user. */
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), true, null, null)
        return signedIn(user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val uid = synchronized(accounts) { accounts.getOrPut(credential.key) { newUid() } }
        return signedIn(FirebaseUser(uid, false, credential.email, credential.name))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        synchronized(accounts) {
            val owner = accounts.getOrPut(credential.key) { user.uid }
            if (owner != user.uid) {
                // Fails with a plain Exception here, where Firebase gives a
                // FirebaseAuthUserCollisionException.
                return Tasks.forException(Exception("This credential is already associated with a different user account."))
            }
        }
        user.isAnonymous = false
        user.email = credential.email
        user.displayName = credential.name ?: user.displayName
        return Tasks.forResult(AuthResult(user))
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        // The Task is already complete here, while Firebase completes sign-in asynchronously.
        return Tasks.forResult(AuthResult(user))
    }

    private fun notifyListeners() = listeners.forEach { l -> main.post { if (l in listeners) l.onAuthStateChanged(this) } }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared

        private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private fun newUid() = String(CharArray(28) { CHARS[Random.nextInt(CHARS.length)] })
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    isAnonymous: Boolean,
    email: String?,
    displayName: String?,
) {
    var isAnonymous = isAnonymous
        internal set
    var email = email
        internal set
    var displayName = displayName
        internal set

    /** Turns this guest into a Google user: same uid, the credential's email and name. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().link(this, credential)
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(
    internal val key: String,
    internal val email: String?,
    internal val name: String?,
)

object GoogleAuthProvider {
    /** A JWT-shaped ID token gives the email and name from its payload; any other token is taken as the email. */
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        val token = idToken.orEmpty()
        val parts = token.split('.')
        val payload = if (parts.size == 3) runCatching {
            JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        }.getOrNull() else null
        if (payload == null) return AuthCredential(token, token, null)
        val email = payload.optString("email").ifEmpty { null }
        return AuthCredential(email ?: token, email, payload.optString("name").ifEmpty { null })
    }
}
