package expo.modules.mfxofflinemedia

internal fun MfxOfflineMediaModule.discardDownload(payload: Map<String, Any?>): Map<String, Any> {
  val requested = try { OfflineMediaBridgePayload.identity(payload) } catch (error: IllegalArgumentException) { throw error.coded() }
  val context = reactContext()
  val store = OfflineMediaTaskStore(context)
  val current = store.load(requested.taskId) ?: throw staleTask()
  // A discard naming an older attempt is rejected as stale.
  if (!OfflineMediaTaskStore.sameAttempt(current, requested.toTaskIdentity(current))) throw staleTask()
  if (!store.belongsToActiveOwner(current)) throw fenceFailure(store, requested.ownerHash, requested.generation)
  // Only a completed task loses its part file and row; any other task is left as it is.
  val removed = try {
    store.discardCompletedPartIfCurrent(current, DeletePartFileCallback(context))
  } catch (error: IllegalArgumentException) {
    throw error.coded()
  }
  return mapOf("state" to OfflineMediaBridgePayload.externalState(current), "removed" to removed)
}
