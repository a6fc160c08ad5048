/*
 * Lists stored download tasks that belong to the active owner as bridge maps, with state and error
 * code converted by OfflineMediaBridgePayload.
 */
package expo.modules.mfxofflinemedia

internal fun MfxOfflineMediaModule.listDownloads(): Map<String, Any> {
  val store = OfflineMediaTaskStore(reactContext())
  val downloads = store.list()
    .filter { task -> store.belongsToActiveOwner(task) }
    .map { task ->
      mapOf(
        "taskId" to task.taskId,
        "ownerHash" to task.ownerHash,
        "generation" to task.generation,
        "attemptId" to task.attemptId,
        "state" to OfflineMediaBridgePayload.externalState(task),
        "relativePartPath" to task.relativePartPath,
        "bytesDownloaded" to task.bytesDownloaded,
        "errorCode" to OfflineMediaBridgePayload.externalErrorCode(task),
      )
    }
  return mapOf("downloads" to downloads)
}
