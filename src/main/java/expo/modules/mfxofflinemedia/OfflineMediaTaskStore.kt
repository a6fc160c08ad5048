/*
 * Keeps offline media download tasks and one active-owner record in private SharedPreferences,
 * with each value AES-GCM encrypted under a key held in the Android Keystore. The store's
 * operations run under one process-wide lock. The conditional operations load the stored task and
 * the active owner and act only when the caller's expected task is the same attempt and still
 * belongs to the active owner's generation. Switching owners raises the generation, so tasks saved
 * under earlier generations no longer pass those checks. Callbacks such as publish or delete run
 * inside the lock, so ownership cannot change between the check and the side effect.
 */
package expo.modules.mfxofflinemedia

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class OfflineMediaTaskStore(context: Context) {
  private val appContext = context.applicationContext
  private val preferences = appContext.getSharedPreferences(
    "mfx.offline-media.v1",
    Context.MODE_PRIVATE,
  )

  /**
   * Returns the stored owner unchanged when the hash matches, including when both are null.
   * Otherwise it writes the next generation: for example, stored (h1, 3) activated with h2 becomes
   * (h2, 4). A null hash is stored as JSON null so it reads back as "no owner".
   */
  fun activateOwner(nextOwnerHash: String?): OfflineMediaActiveOwner = synchronized(PROCESS_LOCK) {
    val current = readActiveOwner()
    if (nextOwnerHash == current.ownerHash) return current

    return OfflineMediaActiveOwner(
      ownerHash = nextOwnerHash,
      generation = current.generation + 1,
    ).also { next ->
      val payload = JSONObject()
        .put("ownerHash", next.ownerHash ?: JSONObject.NULL)
        .put("generation", next.generation)
        .toString()
      // If the commit fails, writeEncrypted throws, so the caller never receives an owner that was
      // not persisted.
      writeEncrypted(ACTIVE_OWNER_KEY, payload)
    }
  }

  fun activeOwner(): OfflineMediaActiveOwner = synchronized(PROCESS_LOCK) {
    readActiveOwner()
  }

  fun save(task: OfflineMediaTask) = synchronized(PROCESS_LOCK) {
    writeEncrypted(taskKey(task.taskId), task.toJson().toString())
  }

  /**
   * Compares only owner hash and generation, not state, so a cancelled task of the active
   * generation can still be overwritten here.
   */
  fun saveIfActive(task: OfflineMediaTask): Boolean = synchronized(PROCESS_LOCK) {
    val owner = readActiveOwner()
    if (owner.ownerHash != task.ownerHash || owner.generation != task.generation) return false
    writeEncrypted(taskKey(task.taskId), task.toJson().toString())
    true
  }

  fun load(taskId: String): OfflineMediaTask? = synchronized(PROCESS_LOCK) {
    loadUnlocked(taskId)
  }

  fun updateIfCurrent(
    expected: OfflineMediaTask,
    transform: (OfflineMediaTask) -> OfflineMediaTask,
  ): OfflineMediaTask? = synchronized(PROCESS_LOCK) {
    // The transform gets the stored copy, not the caller's expected snapshot, so it sees any
    // progress written since then.
    val current = loadUnlocked(expected.taskId) ?: return null
    if (!canUpdate(readActiveOwner(), current, expected)) return null
    val next = transform(current)
    // Throws before writing if the transform changed taskId, owner, generation or attemptId, so a
    // transform cannot move a row into another attempt.
    require(sameAttempt(next, expected)) { "OFFLINE_MEDIA_TASK_IDENTITY_CHANGED" }
    writeEncrypted(taskKey(next.taskId), next.toJson().toString())
    next
  }

  /**
   * Checks under the store lock whether the expected attempt is still the
   * current, updatable one.
   */
  fun isCurrent(
    expected: OfflineMediaTask,
  ): Boolean = synchronized(PROCESS_LOCK) {
    // The answer holds only while the lock is held, so it can be stale once this returns.
    val current = loadUnlocked(expected.taskId) ?: return@synchronized false
    canUpdate(readActiveOwner(), current, expected)
  }

  /**
   * Runs the action under the store lock only while the expected attempt is
   * current, without changing the stored task.
   */
  fun <T> withCurrent(
    expected: OfflineMediaTask,
    action: () -> T,
  ): T? = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized null
    if (!canUpdate(readActiveOwner(), current, expected)) return@synchronized null
    action()
  }

  /**
   * The write lambda returns Unit, so withCurrent gives a non-null value exactly when the lambda
   * ran and null when the check failed.
   */
  fun writeIfCurrent(
    expected: OfflineMediaTask,
    write: () -> Unit,
  ): Boolean = withCurrent(expected, write) != null

  /**
   * Publishes the part and marks the task completed while ownership cannot
   * change.
   */
  fun completePartIfCurrent(
    expected: OfflineMediaTask,
    bytesDownloaded: Long,
    publish: () -> Unit,
  ): Boolean = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized false
    if (!canUpdate(readActiveOwner(), current, expected)) return@synchronized false
    // Runs before the state change, so if publish throws, the stored task stays as it was.
    publish()
    val next = current.copy(
      state = STATE_COMPLETED,
      bytesDownloaded = bytesDownloaded,
    )
    writeEncrypted(taskKey(next.taskId), next.toJson().toString())
    true
  }

  fun cancelIfCurrent(
    expected: OfflineMediaTask,
  ): OfflineMediaTask? = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized null
    // Uses canActOnTask rather than canUpdate, so an already-cancelled task passes this check and
    // is returned unchanged on the next line instead of null.
    if (!canActOnTask(readActiveOwner(), current, expected)) return@synchronized null
    if (current.state == STATE_COMPLETED || current.state == STATE_CANCELLED) return@synchronized current
    val next = current.copy(
      state = STATE_CANCELLED,
      errorCode = "OFFLINE_MEDIA_CANCELLED",
    )
    writeEncrypted(taskKey(next.taskId), next.toJson().toString())
    next
  }

  fun deleteCancelledPartIfExact(
    expected: OfflineMediaTask,
    delete: (OfflineMediaTask) -> Unit,
  ): Boolean = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized false
    // Does not consult the active owner, so a cancelled part can still be cleaned up after the
    // owner or generation has changed; the row itself is kept.
    if (!canCleanupCancelledPart(current, expected)) return@synchronized false
    delete(current)
    true
  }

  /**
   * Removes the stored row only for a completed task of the current attempt.
   */
  fun removeCompletedIfCurrent(expected: OfflineMediaTask): Boolean = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized false
    if (!canUpdate(readActiveOwner(), current, expected)) return@synchronized false
    if (current.state != STATE_COMPLETED) return@synchronized false
    // The boolean from the synchronous commit becomes the result.
    preferences.edit().remove(taskKey(expected.taskId)).commit()
  }

  fun discardCompletedPartIfCurrent(
    expected: OfflineMediaTask,
    delete: (OfflineMediaTask) -> Unit,
  ): Boolean = synchronized(PROCESS_LOCK) {
    val current = loadUnlocked(expected.taskId) ?: return@synchronized false
    if (!canUpdate(readActiveOwner(), current, expected)) return@synchronized false
    if (current.state != STATE_COMPLETED) return@synchronized false
    // Deletes the file before the row, so if delete throws, the completed row remains and the call
    // can be retried.
    delete(current)
    preferences.edit().remove(taskKey(expected.taskId)).commit()
  }

  /**
   * Callers must already hold PROCESS_LOCK. Rows that fail decryption or any validation in
   * fromJson read as absent rather than throwing.
   */
  private fun loadUnlocked(taskId: String): OfflineMediaTask? {
    val encrypted = readEncrypted(taskKey(taskId)) ?: return null
    return try {
      fromJson(JSONObject(encrypted))
    } catch (_: Exception) {
      null
    }
  }

  fun remove(taskId: String) = synchronized(PROCESS_LOCK) {
    // Uses the asynchronous apply, unlike the commit used elsewhere, so no failure is reported to
    // the caller.
    preferences.edit().remove(taskKey(taskId)).apply()
  }

  fun list(): List<OfflineMediaTask> = synchronized(PROCESS_LOCK) {
    // Returns every decodable task, whatever its owner or state; the active-owner key is skipped
    // because it lacks the task prefix.
    preferences.all.keys
      .filter { it.startsWith(TASK_PREFIX) }
      .mapNotNull { key -> readEncrypted(key)?.let { encrypted ->
        try {
          fromJson(JSONObject(encrypted))
        } catch (_: Exception) {
          null
        }
      } }
  }

  fun belongsToActiveOwner(task: OfflineMediaTask): Boolean = synchronized(PROCESS_LOCK) {
    belongsToActiveOwnerUnlocked(task)
  }

  private fun belongsToActiveOwnerUnlocked(task: OfflineMediaTask): Boolean {
    val owner = readActiveOwner()
    // Completed, failed and expired tasks of the current generation count as belonging; only
    // cancelled ones are excluded.
    return owner.ownerHash == task.ownerHash &&
      owner.generation == task.generation &&
      task.state != STATE_CANCELLED
  }

  /**
   * A missing, undecryptable or malformed record falls back to (null, 0), which is also the
   * starting point before any owner was activated.
   */
  private fun readActiveOwner(): OfflineMediaActiveOwner {
    val encrypted = readEncrypted(ACTIVE_OWNER_KEY)
      ?: return OfflineMediaActiveOwner(null, 0)
    return try {
      val json = JSONObject(encrypted)
      // An empty string is treated the same as null.
      val ownerHash = if (json.isNull("ownerHash")) null else json.optString("ownerHash", "").ifEmpty { null }
      // A missing generation becomes -1, which the check below turns into the fallback.
      val generation = json.optLong("generation", -1)
      if (
        generation < 0 || (ownerHash != null && !OWNER_HASH.matches(ownerHash))
      ) {
        OfflineMediaActiveOwner(null, 0)
      } else {
        OfflineMediaActiveOwner(ownerHash, generation)
      }
    } catch (_: Exception) {
      OfflineMediaActiveOwner(null, 0)
    }
  }

  /**
   * errorCode is written as JSON null so the key is always present.
   */
  private fun OfflineMediaTask.toJson(): JSONObject = JSONObject()
    .put("taskId", taskId)
    .put("ownerHash", ownerHash)
    .put("generation", generation)
    .put("attemptId", attemptId)
    .put("url", url)
    .put("expiresAtMs", expiresAtMs)
    .put("relativePartPath", relativePartPath)
    .put("expectedBytes", expectedBytes)
    .put("mimeType", mimeType)
    .put("wifiOnly", wifiOnly)
    .put("state", state)
    .put("bytesDownloaded", bytesDownloaded)
    .put("errorCode", errorCode ?: JSONObject.NULL)

  /**
   * getString and getLong throw on missing keys, and the input-rule validators may reject values.
   * loadUnlocked and list turn either case into a skipped row.
   */
  private fun fromJson(json: JSONObject): OfflineMediaTask = OfflineMediaTask(
    taskId = OfflineMediaInputRules.taskId(json.getString("taskId")),
    ownerHash = OfflineMediaInputRules.ownerHash(json.getString("ownerHash")),
    generation = OfflineMediaInputRules.generation(json.getLong("generation")),
    attemptId = OfflineMediaInputRules.attemptId(json.getString("attemptId")),
    url = OfflineMediaInputRules.ticketUrl(json.getString("url")),
    expiresAtMs = json.getLong("expiresAtMs"),
    relativePartPath = OfflineMediaInputRules.relativePartPath(
      json.getString("relativePartPath"),
    ),
    expectedBytes = OfflineMediaInputRules.expectedBytes(json.getLong("expectedBytes")),
    mimeType = OfflineMediaInputRules.mimeType(json.getString("mimeType")),
    bytesDownloaded = json.optLong("bytesDownloaded", 0).also { bytes ->
      require(bytes >= 0) { "OFFLINE_MEDIA_STORAGE_INVALID" }
    },
    state = json.getString("state").also { storedState ->
      require(storedState in STATES) { "OFFLINE_MEDIA_STORAGE_INVALID" }
    },
    errorCode = if (json.isNull("errorCode")) null else json.optString("errorCode", "").ifEmpty { null },
    wifiOnly = json.optBoolean("wifiOnly", true),
  )

  /**
   * For example, task id "abc" is stored under "task:abc".
   */
  private fun taskKey(taskId: String): String = "$TASK_PREFIX$taskId"

  private fun writeEncrypted(
    key: String,
    plaintext: String,
  ) {
    // Each call initialises a new cipher, so the keystore picks a fresh IV for every write.
    val cipher = Cipher.getInstance(CIPHER)
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    // The payload is "base64(iv).base64(ciphertext)", where the ciphertext carries the GCM tag.
    // The Base64 alphabet has no '.', so the separator is unambiguous.
    val payload = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "." +
      Base64.encodeToString(encrypted, Base64.NO_WRAP)
    // Commits synchronously and throws IllegalStateException if the write did not persist.
    check(preferences.edit().putString(key, payload).commit()) {
      "OFFLINE_MEDIA_STORAGE_UNAVAILABLE"
    }
  }

  private fun readEncrypted(key: String): String? {
    val payload = preferences.getString(key, null) ?: return null
    return try {
      // The limit of 2 keeps any further dots in the second part, which then fails Base64 decoding
      // and yields null.
      val parts = payload.split('.', limit = 2)
      if (parts.size != 2) return null
      val cipher = Cipher.getInstance(CIPHER)
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(parts[0], Base64.NO_WRAP)),
      )
      // GCM authentication fails with an exception when the data or the key does not match, and
      // that exception becomes null.
      String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Reuses the key under the alias if it exists and otherwise generates it. Every caller reaches
   * this under PROCESS_LOCK, so two threads of this process cannot generate it at once.
   */
  private fun key(): SecretKey {
    val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    (keystore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
      init(
        KeyGenParameterSpec.Builder(
          KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build(),
      )
      generateKey()
    }
  }

  companion object {
    /**
     * Held in the companion object, so all store instances in the process share this one lock.
     */
    private val PROCESS_LOCK = Any()
    private const val CIPHER = "AES/GCM/NoPadding"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "mfx.offline-media.ticket.v1"
    private const val ACTIVE_OWNER_KEY = "active-owner"
    private const val TASK_PREFIX = "task:"
    private const val TAG_LENGTH_BITS = 128
    private val OWNER_HASH = Regex("^[a-f0-9]{64}$")

    /**
     * Compares only the four identity fields; state, progress and URL may differ.
     */
    internal fun sameAttempt(
      left: OfflineMediaTask,
      right: OfflineMediaTask,
    ): Boolean = left.taskId == right.taskId &&
      left.ownerHash == right.ownerHash &&
      left.generation == right.generation &&
      left.attemptId == right.attemptId

    /**
     * Leaves out taskId, so it can match a task by owner and attempt alone.
     */
    internal fun matchesIdentity(
      task: OfflineMediaTask,
      ownerHash: String,
      generation: Long,
      attemptId: String,
    ): Boolean = task.ownerHash == ownerHash &&
      task.generation == generation &&
      task.attemptId == attemptId

    /**
     * Requires both the same attempt and that the stored task belongs to the active owner's
     * current generation.
     */
    internal fun canActOnTask(
      active: OfflineMediaActiveOwner,
      current: OfflineMediaTask,
      expected: OfflineMediaTask,
    ): Boolean = sameAttempt(current, expected) &&
      active.ownerHash == current.ownerHash &&
      active.generation == current.generation

    /**
     * Adds the rule that a cancelled task is frozen: updateIfCurrent returns null for it, while
     * cancelIfCurrent still returns it.
     */
    internal fun canUpdate(
      active: OfflineMediaActiveOwner,
      current: OfflineMediaTask,
      expected: OfflineMediaTask,
    ): Boolean = canActOnTask(active, current, expected) &&
      current.state != STATE_CANCELLED

    /**
     * Skips the owner check so leftovers from a superseded generation can still be removed.
     */
    internal fun canCleanupCancelledPart(
      current: OfflineMediaTask,
      expected: OfflineMediaTask,
    ): Boolean = sameAttempt(current, expected) &&
      current.state == STATE_CANCELLED

    const val STATE_QUEUED = "queued"
    const val STATE_DOWNLOADING = "downloading"
    const val STATE_COMPLETED = "completed"
    const val STATE_FAILED = "failed"
    const val STATE_EXPIRED = "expired"
    const val STATE_CANCELLED = "cancelled"

    /**
     * fromJson accepts only these states.
     */
    private val STATES = setOf(
      STATE_QUEUED,
      STATE_DOWNLOADING,
      STATE_COMPLETED,
      STATE_FAILED,
      STATE_EXPIRED,
      STATE_CANCELLED,
    )
  }
}
