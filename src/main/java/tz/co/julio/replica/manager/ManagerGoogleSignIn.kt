/*
 * Signs a manager in with Google. The repository first supplies a challenge holding the client id,
 * the nonce and the challenge value. Credential Manager then lets the user pick an account. The
 * resulting ID token goes back with the challenge through googleComplete, whose JSON is returned.
 * Each failure along the way becomes either a CancellationException or an IllegalStateException
 * with a user-facing message.
 */
package tz.co.julio.replica.manager

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun managerGoogleSignIn(activity: ManagerActivity, repository: ManagerRepository): JSONObject {
  val challenge = repository.googleChallenge()
  val option = GetSignInWithGoogleOption.Builder(challenge.getString("client_id"))
    .setNonce(challenge.getString("nonce"))
    .build()
  val selected = try {
    val credentialManager = CredentialManager.create(activity)
    credentialManager.getCredential(
      activity,
      GetCredentialRequest.Builder().addCredentialOption(option).build(),
    ).credential
  } catch (_: GetCredentialCancellationException) {
    // A dismissed account picker is turned into coroutine cancellation rather than an error
    // message.
    throw CancellationException("Google sign-in cancelled")
  } catch (_: GetCredentialException) {
    throw IllegalStateException("Google account selection is unavailable. Use Replica ID/email and password. If this persists, Manager's Google sign-in configuration needs checking.")
  }
  // Only a custom credential of the Google ID token type can be parsed below, and anything else is
  // rejected.
  if (selected !is CustomCredential ||
    selected.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
  ) throw IllegalStateException("Google did not return a sign-in account. Try again.")
  val token = try {
    GoogleIdTokenCredential.createFrom(selected.data).idToken
  } catch (_: GoogleIdTokenParsingException) {
    throw IllegalStateException("The selected Google account could not be read. Try again.")
  }
  return repository.googleComplete(challenge.getString("challenge"), token)
}
