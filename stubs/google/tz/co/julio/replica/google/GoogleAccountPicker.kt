// Stand-in for Google's account picker, the sign-in service that androidx.credentials asks through
// Android's CredentialManager: a Robolectric shadow that picks the first Google account set on this
// machine and hands back an ID token for the request's nonce.
package tz.co.julio.replica.google

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's Google accounts are the emails in the system property google.accounts (comma
 * separated; by default the seed's owner). The ID token is an unsigned JWT carrying the account's
 * email, the requesting client id as audience and the request's nonce.
 */
@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class GoogleAccountPicker {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }
        val account = System.getProperty("google.accounts", "amina@example.com").split(',').map(String::trim).firstOrNull(String::isNotEmpty)
        if (option == null || account == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account is set up on this phone.")) }
            return
        }
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val now = System.currentTimeMillis() / 1000
        val token = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(
            JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId).put("sub", account.lowercase().hashCode().toString())
                .put("email", account).put("email_verified", true).put("nonce", option.nonce).put("iat", now).put("exp", now + 3600),
        ) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }
}
