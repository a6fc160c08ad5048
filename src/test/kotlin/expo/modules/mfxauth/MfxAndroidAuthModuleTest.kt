/*
 * Checks MfxAndroidAuth's signIn and clearSession through a Host, choosing the account by setting
 * CredentialManager.account before each call. The result of signIn is read as a dot-separated
 * token whose middle part is base64url JSON. Its aud, nonce and sub claims must equal the client
 * id, the nonce and the chosen account.
 */
package expo.modules.mfxauth

import androidx.credentials.CredentialManager
import expo.modules.host.Host
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MfxAndroidAuthModuleTest {
  private val host = Host(File("examples/media"))
  private val clientId = "1234567890-abc_DEF.apps.googleusercontent.com"
  private val nonce = "n".repeat(32)

  @After
  fun close() = host.close()

  private fun claims(token: Any?): List<Any?> {
    // Takes the second dot-separated segment and decodes it with the URL-safe alphabet. A result
    // that is not a String fails the cast.
    val json = JSONObject(String(Base64.getUrlDecoder().decode((token as String).split('.')[1])))
    return listOf(json.get("aud"), json.get("nonce"), json.get("sub"))
  }

  @Test
  fun signInReturnsAnIdTokenForTheChosenAccount() {
    CredentialManager.account = "ada@example.com"
    assertEquals(listOf(clientId, nonce, "ada@example.com"), claims(host.call("MfxAndroidAuth", "signIn", clientId, nonce)))
    CredentialManager.account = "bob@example.com"
    // A 240-character nonce made of n, - and _ is expected back unchanged.
    assertEquals(listOf(clientId, "n-_".repeat(80), "bob@example.com"), claims(host.call("MfxAndroidAuth", "signIn", clientId, "n-_".repeat(80))))
  }

  @Test
  fun clearSessionForgetsTheLastSignIn() {
    CredentialManager.account = "ada@example.com"
    host.call("MfxAndroidAuth", "signIn", clientId, nonce)
    assertEquals("ada@example.com", CredentialManager.lastSignIn)
    host.call("MfxAndroidAuth", "clearSession")
    assertEquals(null, CredentialManager.lastSignIn)
  }

  @Test
  fun signInAndClearSessionErrors() {
    // The first four are expected to fail configuration checks: two client ids of other forms, a
    // 31-character nonce, and a 32-character nonce ending in a dot. The fifth is valid but no
    // account is chosen yet.
    val errors = listOf(
      listOf("123-abc.apps.example.com", nonce),
      listOf("abc-123.apps.googleusercontent.com", nonce),
      listOf(clientId, "n".repeat(31)),
      listOf(clientId, "n".repeat(31) + "."),
      listOf(clientId, nonce),
    ).map { host.error("MfxAndroidAuth", "signIn", *it.toTypedArray()) }
    assertEquals(listOf("GOOGLE_CONFIG_INVALID", "GOOGLE_CONFIG_INVALID", "GOOGLE_CONFIG_INVALID", "GOOGLE_CONFIG_INVALID", "GOOGLE_LOGIN_CANCELLED"), errors)
    CredentialManager.account = "ada@example.com"
    assertEquals("ada@example.com", claims(host.call("MfxAndroidAuth", "signIn", clientId, nonce))[2])
    // A Host built without an activity is expected to refuse signIn with ERR_MISSING_ACTIVITY.
    Host(File("examples/media"), activity = null).use { noActivity ->
      assertEquals("ERR_MISSING_ACTIVITY", noActivity.error("MfxAndroidAuth", "signIn", clientId, nonce))
    }
    // The function is called directly with an AppContext that has no application, bypassing Host,
    // to reach ERR_REACT_CONTEXT_LOST.
    val lost = MfxAndroidAuthModule().apply { appContext = AppContext(null, null) }.definition().functions.getValue("clearSession")
    assertEquals("ERR_REACT_CONTEXT_LOST", runCatching { runBlocking { lost.call(emptyList()) } }.exceptionOrNull().let { (it as CodedException).code })
  }
}
