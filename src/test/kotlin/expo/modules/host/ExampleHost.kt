/*
 * Drives the native modules the way the app's JavaScript would, for the tests and for a script of
 * calls. Each Host readies the process in its init: it registers the keystore provider, clears the
 * chosen account, selects wifi and binds every module to an AppContext, so it must exist before
 * any call. call() runs a function to completion and remembers every key of a map result.
 * placeholders() later puts those values into the lines that line() parses. close() must run
 * afterwards to stop the media server.
 */
package expo.modules.host

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.credentials.CredentialManager
import androidx.work.WorkManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.mfxauth.MfxAndroidAuthModule
import expo.modules.mfxofflinemedia.MfxOfflineMediaModule
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.AndroidKeyStoreProvider
import stubs.MediaServer

/**
 * Does the part of the Expo app that loads the modules: installs the keystore stand-in, serves
 * `media` from the media server stand-in, gives each module an AppContext and calls their functions
 * by name with arguments converted as the JavaScript bridge does. Runs under Robolectric.
 */
class Host(media: File, activity: Activity? = runBlocking(Dispatchers.Main) { Robolectric.buildActivity(Activity::class.java).setup().get() }) : AutoCloseable {
  val app: Application = RuntimeEnvironment.getApplication()
  val server = MediaServer(media)
  private val modules: Map<String, ModuleDefinitionData>
  private val results = mutableMapOf<String, Any?>()

  init {
    AndroidKeyStoreProvider.install()
    // With no account chosen, a valid signIn is expected to end in GOOGLE_LOGIN_CANCELLED in the
    // auth tests.
    CredentialManager.account = null
    network("wifi")
    // Each module gets its own AppContext over the same application and activity. The map key is
    // the name from the module's definition, which is what call() takes as its module argument.
    modules = listOf<Module>(MfxOfflineMediaModule(), MfxAndroidAuthModule())
      .map { module -> module.appContext = AppContext(app, activity); module.definition() }
      .associateBy { it.name }
  }

  /** Calls Module.function with bridge values and returns its result, or throws its error. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    // An unknown module or function gives a CodedException, the same kind the modules throw, so
    // error() and line() report it uniformly.
    val target = modules[module]?.functions?.get(function) ?: throw CodedException("ERR_NOT_FOUND", "No function $module.$function", null)
    // Map results merge into results key by key, and a later call overwrites earlier keys. After
    // two enqueues, {attemptId} therefore holds the second attempt's id.
    return runBlocking { target.call(args.toList()) }.also { result -> (result as? Map<*, *>)?.forEach { (key, value) -> results[key.toString()] = value } }
  }

  /** The code of the error that the call throws, or null when it returns. */
  fun error(module: String, function: String, vararg args: Any?): String? = try {
    call(module, function, *args)
    null
  } catch (error: CodedException) {
    error.code
  }

  fun network(kind: String) {
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    // Any other kind, such as none, maps to null, which leaves no active network at all.
    val type = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "mobile" to ConnectivityManager.TYPE_MOBILE)[kind]
    connectivity.setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })
  }

  fun await() = WorkManager.getInstance(app).awaitIdle()

  /** Runs one line of a calls file and returns what the host prints for it. */
  fun line(text: String): String {
    // Only the first word is the command. A bare "await" gets an empty rest through getOrElse.
    val (command, rest) = text.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    when (command) {
      "network" -> return network(rest).let { "network $rest" }
      "account" -> return rest.also { CredentialManager.account = it }.let { "account $it" }
      "await" -> return await().let { "idle" }
    }
    val (module, function) = command.split('.', limit = 2)
    // The rest must be one JSON array holding all arguments. Placeholders are filled before
    // parsing, and bridge() then converts the values, so [{"generation":1}] reaches the function
    // as a map holding 1.0.
    val args = if (rest.isEmpty()) emptyList() else bridge(JSONArray(placeholders(rest))) as List<Any?>
    return try {
      json(call(module, function, *args.toTypedArray()))
    } catch (error: CodedException) {
      "error ${error.code} ${error.message}"
    } catch (error: Exception) {
      "error ${error.javaClass.simpleName} ${error.message}"
    }
  }

  /** {server}, {expiresAt} and {files}, then any key of an earlier result, such as {attemptId}. */
  private fun placeholders(text: String): String = Regex("\\{(\\w+)\\}").replace(text) { match ->
    when (val name = match.groupValues[1]) {
      "server" -> server.baseUrl
      "expiresAt" -> Instant.now().plusSeconds(240).toString()
      "files" -> "file://${app.filesDir.canonicalPath}/"
      else -> if (name in results) results[name].toString() else match.value
    }
  }

  private fun bridge(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    is JSONArray -> (0 until value.length()).map { bridge(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { bridge(value.get(it)) }
    else -> value
  }

  private fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
    // wrap gives null or JSONObject.NULL for a null result; both print as the bare word null.
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
  }

  override fun close() = server.close()
}

/** The start: `mvn -q test -Dtest=ExampleHost -Dcalls=examples/calls.txt -Dmedia=examples/media`. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExampleHost {
  @Test
  fun run() {
    // With no system properties set, the paths are relative to the working directory.
    Host(File(System.getProperty("media", "examples/media"))).use { host ->
      File(System.getProperty("calls", "examples/calls.txt")).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .forEach { line -> println("> $line\n${host.line(line)}") }
    }
  }
}
