/*
 * Handles the bridge's acknowledge call. The identity payload picks the stored task through
 * currentTask, and the reply gives that task's external state and whether its row was removed.
 */
package expo.modules.mfxofflinemedia

internal fun MfxOfflineMediaModule.acknowledgeDownload(payload: Map<String, Any?>): Map<String, Any> {
  // A malformed payload's IllegalArgumentException goes out through coded() rather than raw.
  val requested = try { OfflineMediaBridgePayload.identity(payload) } catch (error: IllegalArgumentException) { throw error.coded() }
  val store = OfflineMediaTaskStore(reactContext())
  val current = currentTask(store, requested)
  // The app has taken the file, so only the row of a completed task is removed; the part stays.
  val acknowledgement = OfflineMediaAcknowledgement(current, store.removeCompletedIfCurrent(current))
  return mapOf("state" to OfflineMediaBridgePayload.externalState(acknowledgement.task), "removed" to acknowledgement.removed)
}
