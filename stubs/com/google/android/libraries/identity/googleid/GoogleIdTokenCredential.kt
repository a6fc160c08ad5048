// Stand-in for Google ID (googleid), a sign-in service that can't be had here: the option that asks
// Credential Manager for a Google ID token, and the credential that carries it.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential

class GetSignInWithGoogleOption private constructor(val serverClientId: String, val nonce: String?) : CredentialOption() {
  class Builder(private val serverClientId: String) {
    private var nonce: String? = null

    fun setNonce(nonce: String?) = apply { this.nonce = nonce }

    fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
  }
}

/**
 * This is not a CustomCredential itself, unlike the library's class, which extends it;
 * toCustomCredential wraps the token instead.
 */
class GoogleIdTokenCredential(val idToken: String) {
  fun toCustomCredential() = CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply { putString(BUNDLE_KEY_ID_TOKEN, idToken) })

  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
    private const val BUNDLE_KEY_ID_TOKEN = "idToken"

    fun createFrom(data: Bundle) = GoogleIdTokenCredential(requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)) { "No ID token in the credential" })
  }
}
