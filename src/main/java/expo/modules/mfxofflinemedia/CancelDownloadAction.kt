/*
 * Cancels one download: it finds the current task, marks it cancelled in the store, cancels its
 * unique work, then waits for the worker to stop before deleting its files.
 */
package expo.modules.mfxofflinemedia

import androidx.work.WorkManager

internal suspend fun MfxOfflineMediaModule.cancelDownload(payload: Map<String, Any?>): Map<String, Any> {
  val requested = try { OfflineMediaBridgePayload.identity(payload) } catch (error: IllegalArgumentException) { throw error.coded() }
  val context = reactContext()
  val store = OfflineMediaTaskStore(context)
  val current = currentTask(store, requested)
  // A completed task is reported as stopped without touching the store or WorkManager.
  if (current.state == "completed") return mapOf("state" to current.state, "stopped" to true)
  // A null result means the task is no longer current for this owner and generation.
  val cancelled = store.cancelIfCurrent(current) ?: throw fenceFailure(store, requested.ownerHash, requested.generation)
  val workManager = WorkManager.getInstance(context)
  // Blocking on result waits until WorkManager has applied the cancel before polling for the stop.
  workManager.cancelUniqueWork(MfxOfflineMediaModule.workName(cancelled.taskId, cancelled.attemptId)).result.get()
  val stopped = waitForStopped(workManager, cancelled.taskId, cancelled.attemptId)
  // Part files are only removed once the worker has actually stopped.
  if (stopped) {
    try {
      store.deleteCancelledPartIfExact(cancelled, CancelPartFileCallback(context))
    } catch (error: IllegalArgumentException) {
      throw error.coded()
    }
  }
  return mapOf("state" to "cancelled", "stopped" to stopped)
}
