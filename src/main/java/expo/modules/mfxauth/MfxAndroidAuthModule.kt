/*
 * Exposes a native module with two async calls. signIn checks the web client id and nonce, runs
 * the Sign in with Google flow through the Credential Manager against the current activity on the
 * main thread, and resolves with the Google ID token. clearSession clears the stored credential
 * state. A signingIn flag is set before the request and reset in finally, and it rejects
 * overlapping sign-ins. Failures surface as coded exceptions.
 */
package expo.modules.mfxauth

import android.content.MutableContextWrapper

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MfxAndroidAuthModule : Module() {
  /**
   * Read and written only inside signIn's main-dispatcher block, so the busy check and its updates
   * happen on one thread.
   */
  private var signingIn = false

  override fun definition() = ModuleDefinition {
    Name("MfxAndroidAuth")

    AsyncFunction("signIn") Coroutine { webClientId: String, nonce: String ->
      withContext(Dispatchers.Main) {
        val validClientId = Regex("^\\d+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com$").matches(webClientId)
        // Allows 32 to 256 letters, digits, underscores or hyphens, so a 31-character nonce fails
        // here before any UI opens.
        val validNonce = Regex("^[A-Za-z0-9_-]{32,256}$").matches(nonce)
        if (!validClientId || !validNonce) {
          throw CodedException("GOOGLE_CONFIG_INVALID", "Google login configuration is invalid", null)
        }
        if (signingIn) {
          throw CodedException("GOOGLE_LOGIN_BUSY", "Google login is already open", null)
        }

        val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
        // Wrapping the activity lets the finally block detach it from the context given to
        // getCredential.
        val credentialContext = MutableContextWrapper(activity)

        // Set only after validation and the activity lookup succeed, so a failed precondition
        // never leaves the flag stuck true.
        signingIn = true
        try {
          val option = GetSignInWithGoogleOption
            .Builder(webClientId)
            .setNonce(nonce)
            .build()

          val request = GetCredentialRequest
            .Builder()
            .addCredentialOption(option)
            .build()

          val credentialManager = CredentialManager.create(activity.applicationContext)
          val result = credentialManager.getCredential(credentialContext, request)

          val credential = result.credential
          if (
            credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
          ) {
            throw CodedException("GOOGLE_LOGIN_FAILED", "Google login returned an unsupported credential", null)
          }

          GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (_: GetCredentialCancellationException) {
          throw CodedException("GOOGLE_LOGIN_CANCELLED", "Google login was cancelled", null)
        } finally {
          // Point the wrapper back at the application context instead of the activity
          credentialContext.setBaseContext(activity.applicationContext)
          signingIn = false
        }
      }
    }

    AsyncFunction("clearSession") Coroutine { ->
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // Unlike signIn, this neither switches to the main thread nor checks signingIn.
      CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    }
  }
}
