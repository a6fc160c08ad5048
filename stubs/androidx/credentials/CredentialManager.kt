// Stand-in for androidx.credentials (Credential Manager), a sign-in service that can't be had here.
// With no account set, getCredential is cancelled as when the user closes the picker. Only a test's
// or the example host's own call sets CredentialManager.account; getCredential then answers a Google
// ID token option with an unsigned token that carries the option's client id and nonce and that
// account.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

open class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
  class Builder {
    private val options = mutableListOf<CredentialOption>()

    fun addCredentialOption(credentialOption: CredentialOption) = apply { options += credentialOption }

    fun build() = GetCredentialRequest(options.toList())
  }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class CredentialManager private constructor() {
  suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
    // With no account set, this throws cancellation, although the real Credential Manager reports
    // an absent credential with NoCredentialException.
    val signedIn = account ?: throw GetCredentialCancellationException("No account was chosen")
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
      ?: throw GetCredentialCancellationException("No option this stand-in answers")
    val claims = JSONObject()
      .put("aud", option.serverClientId)
      .put("nonce", option.nonce ?: JSONObject.NULL)
      .put("sub", signedIn)
    // The token is unsigned, with alg none and an empty signature part, unlike Google's ID tokens,
    // which are signed JWTs.
    val idToken = listOf(JSONObject().put("alg", "none").toString(), claims.toString())
      .joinToString(".", postfix = ".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
    lastSignIn = signedIn
    return GetCredentialResponse(GoogleIdTokenCredential(idToken).toCustomCredential())
  }

  suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    lastSignIn = null
  }

  companion object {
    /** The account the user would pick; null closes the picker. */
    @Volatile
    var account: String? = null

    /** The account of the last sign-in, until the credential state is cleared. */
    @Volatile
    var lastSignIn: String? = null
      private set

    fun create(context: Context) = CredentialManager()
  }
}
