/*
 * Handles the bridge's discard call. It parses the identity, resolves the current stored task,
 * lets the store delete it, then reports the state and whether anything was removed.
 */
package expo.modules.mfxofflinemedia

internal fun MfxOfflineMediaModule.discardDownload(payload: Map<String, Any?>): Map<String, Any> {
  val requested = try { OfflineMediaBridgePayload.identity(payload) } catch (error: IllegalArgumentException) { throw error.coded() }
  val context = reactContext()
  val store = OfflineMediaTaskStore(context)
  val current = currentTask(store, requested)
  // Only a completed task loses its part file and row; any other task is left as it is.
  val removed = try {
    store.discardCompletedPartIfCurrent(current, DeletePartFileCallback(context))
  } catch (error: IllegalArgumentException) {
    throw error.coded()
  }
  // The state is read before the discard, so a task that was removed still reports completed.
  return mapOf("state" to OfflineMediaBridgePayload.externalState(current), "removed" to removed)
}
