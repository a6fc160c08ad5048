/*
 * Defines the MfxOfflineMedia Expo module, whose async functions hash a private offline file and
 * hand download bridge payloads to the class's same-named member functions. Path and request
 * errors raised as IllegalArgumentException become CodedExceptions with stable codes. Task
 * requests are checked against the stored task and the store's active owner. currentTask rejects
 * attempts that are unknown or superseded, and fenceFailure picks the code that explains an
 * ownership change. The companion builds WorkManager unique work names and tags from the task,
 * attempt and owner identifiers.
 */
package expo.modules.mfxofflinemedia

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.delay

class MfxOfflineMediaModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MfxOfflineMedia")
    // The URI is resolved inside input, so path errors reach JavaScript as coded errors. The file
    // is then digested in buffer-sized chunks rather than being read whole, giving 64 hex
    // characters: 32 bytes at two digits each.
    AsyncFunction("sha256File") Coroutine { uri: String ->
      val file = input { privateOfflineFile(uri) }
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { stream ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = stream.read(buffer)
          // read returns -1 only at end of stream. A zero-length read just loops.
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      digest.digest().joinToString("", transform = ByteHexFormatter)
    }
    AsyncFunction("activateOwner") Coroutine { ownerHash: String? -> activateOwner(ownerHash) }
    AsyncFunction("enqueueDownload") Coroutine { payload: Map<String, Any?> -> enqueueDownload(payload) }
    AsyncFunction("listDownloads") Coroutine { -> listDownloads() }
    AsyncFunction("cancelDownload") Coroutine { payload: Map<String, Any?> -> cancelDownload(payload) }
    AsyncFunction("discardDownload") Coroutine { payload: Map<String, Any?> -> discardDownload(payload) }
    AsyncFunction("acknowledgeDownload") Coroutine { payload: Map<String, Any?> -> acknowledgeDownload(payload) }
  }

  /**
   * Only IllegalArgumentException is converted. Any other exception propagates unchanged.
   */
  private fun <T> input(block: () -> T): T = try {
    block()
  } catch (error: IllegalArgumentException) {
    throw error.coded()
  }

  /**
   * This is checked on each call, so a missing React context fails that request with
   * OFFLINE_MEDIA_UNAVAILABLE.
   */
  internal fun reactContext(): Context = appContext.reactContext?.applicationContext ?: throw CodedException("OFFLINE_MEDIA_UNAVAILABLE", "Offline media is unavailable", null)

  private fun privateOfflineFile(uri: String): File = OfflineMediaPaths.fromPrivateUri(reactContext(), uri)

  // Polls up to 30 times, 100 ms apart, until no work of this attempt is enqueued, running or blocked.
  internal suspend fun waitForStopped(manager: WorkManager, taskId: String, attemptId: String): Boolean {
    // In the worst case this waits about 3 seconds (30 × 100 ms) and then returns false. get()
    // blocks while each query runs. An empty list, or work that has succeeded, failed or been
    // cancelled, counts as stopped.
    repeat(30) {
      val infos = manager.getWorkInfosForUniqueWork(workName(taskId, attemptId)).get()
      if (infos.none { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.BLOCKED }) return true
      delay(100)
    }
    return false
  }

  /**
   * The path-invalid and ticket-expired messages and the request rules' own codes keep their code.
   * Any other message, including null, maps to OFFLINE_MEDIA_UNAVAILABLE.
   */
  internal fun IllegalArgumentException.coded(): CodedException = CodedException(
    when (message) {
      "OFFLINE_MEDIA_PATH_INVALID" -> "OFFLINE_MEDIA_PATH_INVALID"
      "OFFLINE_MEDIA_TICKET_EXPIRED" -> "OFFLINE_MEDIA_TICKET_EXPIRED"
      "OFFLINE_MEDIA_REQUEST_INVALID", "OFFLINE_MEDIA_OWNER_INVALID", "OFFLINE_MEDIA_TASK_INVALID", "OFFLINE_MEDIA_ATTEMPT_INVALID",
      "OFFLINE_MEDIA_GENERATION_INVALID", "OFFLINE_MEDIA_TICKET_INVALID", "OFFLINE_MEDIA_SIZE_INVALID", "OFFLINE_MEDIA_MIME_INVALID" -> message!!
      else -> "OFFLINE_MEDIA_UNAVAILABLE"
    },
    "Offline media request is unavailable",
    this,
  )

  /**
   * Keeps every field of the stored task except owner, generation and attempt, which come from the
   * request. This lets the attempt comparison detect differences in only those fields.
   */
  private fun OfflineMediaBridgePayload.Identity.toTaskIdentity(task: OfflineMediaTask): OfflineMediaTask = task.copy(
    ownerHash = ownerHash,
    generation = generation,
    attemptId = attemptId,
  )

  /**
   * The stored task that an identity payload names, while it is that attempt of the active owner's
   * generation.
   */
  internal fun currentTask(store: OfflineMediaTaskStore, requested: OfflineMediaBridgePayload.Identity): OfflineMediaTask {
    // An unknown task id is reported as stale, not as an invalid request.
    val current = store.load(requested.taskId) ?: throw staleTask()
    // A request naming an older attempt is rejected as stale.
    if (!OfflineMediaTaskStore.sameAttempt(current, requested.toTaskIdentity(current))) throw staleTask()
    // The attempt matches but the store's owner has moved on, so fenceFailure decides which code
    // to report.
    if (!store.belongsToActiveOwner(current)) throw fenceFailure(store, requested.ownerHash, requested.generation)
    return current
  }

  /**
   * The owner is checked before the generation. With an active owner of (h1, 5), a request for
   * (h2, 4) gives OWNER_MISMATCH and (h1, 4) gives GENERATION_STALE. If both match, the task
   * itself is out of date and TASK_STALE is returned.
   */
  internal fun fenceFailure(store: OfflineMediaTaskStore, ownerHash: String, generation: Long): CodedException {
    val owner = store.activeOwner()
    return when {
      owner.ownerHash != ownerHash -> ownerMismatch()
      owner.generation != generation -> generationStale()
      else -> staleTask()
    }
  }

  private fun staleTask(): CodedException = CodedException("OFFLINE_MEDIA_TASK_STALE", "Offline media task is stale", null)
  internal fun ownerMismatch(): CodedException = CodedException("OFFLINE_MEDIA_OWNER_MISMATCH", "Offline media owner changed", null)
  internal fun generationStale(): CodedException = CodedException("OFFLINE_MEDIA_GENERATION_STALE", "Offline media task generation changed", null)

  companion object {
    private const val WORK_PREFIX = "mfx-offline-media:"
    private const val OWNER_TAG_PREFIX = "mfx-offline-media-owner:"
    private const val TASK_TAG_PREFIX = "mfx-offline-media-task:"

    // For example, task "t1" with attempt "a2" gives "mfx-offline-media:t1:a2", so each attempt
    // has its own unique work.
    internal fun workName(taskId: String, attemptId: String): String = "$WORK_PREFIX$taskId:$attemptId"
    internal fun ownerTag(ownerHash: String): String = "$OWNER_TAG_PREFIX$ownerHash"
    internal fun taskTag(taskId: String): String = "$TASK_TAG_PREFIX$taskId"
  }
}
