/*
 * Holds one download task's identity, ticket, target part path, expected size and type, plus its
 * progress state and error code.
 */
package expo.modules.mfxofflinemedia

internal data class OfflineMediaTask(
  val taskId: String,
  val ownerHash: String,
  val generation: Long,
  val attemptId: String,
  val url: String,
  val expiresAtMs: Long,
  val relativePartPath: String,
  val expectedBytes: Long,
  val mimeType: String,
  val wifiOnly: Boolean,
  val state: String,
  val bytesDownloaded: Long,
  val errorCode: String?
)
