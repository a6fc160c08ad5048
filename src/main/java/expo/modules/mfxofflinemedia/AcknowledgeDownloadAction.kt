package expo.modules.mfxofflinemedia

internal fun MfxOfflineMediaModule.acknowledgeDownload(payload: Map<String, Any?>): Map<String, Any> {
  val requested = try { OfflineMediaBridgePayload.identity(payload) } catch (error: IllegalArgumentException) { throw error.coded() }
  val store = OfflineMediaTaskStore(reactContext())
  val current = store.load(requested.taskId) ?: throw staleTask()
  // An acknowledgement naming an older attempt is rejected as stale.
  if (!OfflineMediaTaskStore.sameAttempt(current, requested.toTaskIdentity(current))) throw staleTask()
  if (!store.belongsToActiveOwner(current)) throw fenceFailure(store, requested.ownerHash, requested.generation)
  // The app has taken the file, so only the row of a completed task is removed; the part stays.
  val acknowledgement = OfflineMediaAcknowledgement(current, store.removeCompletedIfCurrent(current))
  return mapOf("state" to OfflineMediaBridgePayload.externalState(acknowledgement.task), "removed" to acknowledgement.removed)
}
