/*
 * Starts one download as WorkManager work. It validates the payload and part path, requires the
 * active owner and generation to match, and refuses if the task already has pending or running
 * work. It then saves a queued task under a new attempt id and enqueues unique work tagged by
 * owner and task. It rechecks ownership afterwards.
 */
package expo.modules.mfxofflinemedia

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import expo.modules.kotlin.exception.CodedException

import java.util.UUID
import java.util.concurrent.TimeUnit

internal fun MfxOfflineMediaModule.enqueueDownload(payload: Map<String, Any?>): Map<String, Any> {
  val input = try {
    OfflineMediaBridgePayload.enqueue(payload)
  } catch (error: IllegalArgumentException) {
    throw error.coded()
  }
  val context = reactContext()
  // Called only so an invalid relative path is rejected early; the File is discarded.
  try { OfflineMediaPaths.partFile(context, input.ownerHash, input.relativePartPath) } catch (error: IllegalArgumentException) { throw error.coded() }
  val store = OfflineMediaTaskStore(context)
  val owner = store.activeOwner()
  // Both checks run before any work lookup or store write, so a stale caller changes nothing.
  if (owner.ownerHash != input.ownerHash) throw ownerMismatch()
  if (owner.generation != input.generation) throw generationStale()
  val workManager = WorkManager.getInstance(context)
  val active = workManager.getWorkInfosByTag(MfxOfflineMediaModule.taskTag(input.taskId)).get()
  // Only finished, failed or cancelled work lets a task be queued again.
  if (active.any { current -> current.state == WorkInfo.State.ENQUEUED || current.state == WorkInfo.State.RUNNING || current.state == WorkInfo.State.BLOCKED }) {
    throw CodedException("OFFLINE_MEDIA_UNAVAILABLE", "Offline media download is unavailable", null)
  }
  // A fresh attempt id gives each enqueue its own unique work name and in-flight file.
  val attemptId = UUID.randomUUID().toString()
  val task = OfflineMediaTask(
    input.taskId,
    input.ownerHash,
    input.generation,
    attemptId,
    input.url,
    input.expiresAtMs,
    input.relativePartPath,
    input.expectedBytes,
    input.mimeType,
    input.wifiOnly,
    "queued",
    0L,
    null,
  )
  // The save is skipped when the owner changed since the check above.
  if (!store.saveIfActive(task)) throw fenceFailure(store, input.ownerHash, input.generation)
  val constraints = Constraints.Builder()
    .setRequiredNetworkType(if (input.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
    .build()
  val request = OneTimeWorkRequest.Builder(MfxOfflineMediaDownloadWorker::class.java)
    .setConstraints(constraints)
    .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
    .setInputData(Data.Builder()
      .putString("taskId", input.taskId)
      .putString("ownerHash", input.ownerHash)
      .putLong("generation", input.generation)
      .putString("attemptId", attemptId)
      .build())
    .addTag(MfxOfflineMediaModule.ownerTag(input.ownerHash))
    .addTag(MfxOfflineMediaModule.taskTag(input.taskId))
    .build()
  val workName = MfxOfflineMediaModule.workName(task.taskId, task.attemptId)
  // KEEP leaves any existing work with the same name untouched.
  workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, request)
  // The owner may have changed while the work was being enqueued.
  if (!store.isCurrent(task)) {
    // The cancel is not awaited; the fence failure is reported at once.
    workManager.cancelUniqueWork(workName)
    throw fenceFailure(store, input.ownerHash, input.generation)
  }
  return mapOf("state" to "queued", "attemptId" to attemptId)
}
