/*
 * Shared test data for the offline media tests: two owner hashes, the red.png fixture, and Host
 * extensions that build enqueue payloads, enqueue, list tasks and locate the part. Payloads are
 * shaped as the bridge sends them, with Double numbers. The part path is named after the file's
 * SHA-256, so every red.png task points at the same part.
 */
package expo.modules.mfxofflinemedia

import expo.modules.host.Host
import java.io.File
import java.time.Instant

/** Media of examples/media, served by the host's media server, and bridge payloads for them. */
internal object OfflineMediaFixtures {
  val OWNER_A = "a".repeat(64)
  val OWNER_B = "b".repeat(64)
  val media = File("examples/media")
  val red = File(media, "red.png")

  /**
   * Produces temporary/, then 64 lowercase hex characters and .png.part, the form relativePartPath
   * accepts.
   */
  fun partPath(file: File) = "temporary/${file.sha256()}.png.part"

  fun File.sha256(): String = java.security.MessageDigest.getInstance("SHA-256").digest(readBytes()).joinToString("") { "%02x".format(it) }

  fun Host.enqueuePayload(
    taskId: String,
    owner: String = OWNER_A,
    generation: Double = 1.0,
    url: String = "${server.baseUrl}/red.png",
    expectedBytes: Double = red.length().toDouble(),
    mimeType: String = "image/png",
    wifiOnly: Boolean = false,
  ): Map<String, Any?> = mapOf(
    "taskId" to taskId,
    "ownerHash" to owner,
    "generation" to generation,
    "url" to url,
    "expiresAt" to Instant.now().plusSeconds(240).toString(),
    "relativePartPath" to partPath(red),
    "expectedBytes" to expectedBytes,
    "mimeType" to mimeType,
    "wifiOnly" to wifiOnly,
  )

  /** Enqueues a download and returns the identity payload of its attempt. */
  fun Host.enqueue(taskId: String, payload: Map<String, Any?> = enqueuePayload(taskId)): Map<String, Any?> {
    val queued = call("MfxOfflineMedia", "enqueueDownload", payload) as Map<*, *>
    // The generation stays the Double that was sent, the form identity() expects.
    return mapOf("taskId" to taskId, "ownerHash" to payload["ownerHash"], "generation" to payload["generation"], "attemptId" to queued["attemptId"])
  }

  @Suppress("UNCHECKED_CAST")
  fun Host.downloads(): List<Map<String, Any?>> = (call("MfxOfflineMedia", "listDownloads") as Map<String, Any?>)["downloads"] as List<Map<String, Any?>>

  /**
   * Only OWNER_A's folder is used, so callers must have activated OWNER_A.
   */
  fun Host.part() = File(app.filesDir, "mfx-offline/$OWNER_A/${partPath(red)}")
}
