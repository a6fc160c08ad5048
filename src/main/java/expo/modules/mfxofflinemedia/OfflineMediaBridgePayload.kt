/*
 * Turns untyped bridge maps into typed enqueue and identity requests, and maps internal task
 * states and error codes to their public forms. Each parse first demands the exact key set, then
 * reads every field with a typed accessor, then passes the value through OfflineMediaInputRules. A
 * wrong type or a missing key throws IllegalArgumentException whose message is an error code.
 * Numbers arrive as Doubles and must be whole before conversion to Long.
 */
package expo.modules.mfxofflinemedia

import kotlin.math.floor

internal object OfflineMediaBridgePayload {
  /**
   * externalErrorCode passes only these codes through unchanged. Any other code is replaced by one
   * derived from the task state, or dropped.
   */
  private val PUBLIC_ERROR_CODES = setOf(
    "OFFLINE_MEDIA_OWNER_MISMATCH",
    "OFFLINE_MEDIA_GENERATION_STALE",
    "OFFLINE_MEDIA_TICKET_EXPIRED",
    "OFFLINE_MEDIA_NETWORK_UNAVAILABLE",
    "OFFLINE_MEDIA_PATH_INVALID",
    "OFFLINE_MEDIA_CANCELLED",
    "OFFLINE_MEDIA_CORRUPT",
    "OFFLINE_MEDIA_UNAVAILABLE",
    "OFFLINE_MEDIA_IO_FAILED",
    "OFFLINE_MEDIA_TIMEOUT",
    "OFFLINE_MEDIA_TLS_FAILED",
    "OFFLINE_MEDIA_MIME_MISMATCH",
    "OFFLINE_MEDIA_SIZE_EXCEEDED",
    "OFFLINE_MEDIA_SIZE_MISMATCH",
    "OFFLINE_MEDIA_HTTP_STATUS",
    "OFFLINE_MEDIA_REDIRECT_BLOCKED",
    "OFFLINE_MEDIA_TASK_STALE",
  )

  data class Enqueue(
    val taskId: String,
    val ownerHash: String,
    val generation: Long,
    val url: String,
    val expiresAtMs: Long,
    val relativePartPath: String,
    val expectedBytes: Long,
    val mimeType: String,
    val wifiOnly: Boolean,
  )

  data class Identity(
    val taskId: String,
    val ownerHash: String,
    val generation: Long,
    val attemptId: String,
  )

  fun enqueue(payload: Map<String, Any?>): Enqueue {
    // The keys must equal this set exactly, so one extra or missing key throws. The key
    // "expiresAt" is read as a string and stored as expiresAtMs.
    requireKeys(
      payload,
      setOf(
        "taskId",
        "ownerHash",
        "generation",
        "url",
        "expiresAt",
        "relativePartPath",
        "expectedBytes",
        "mimeType",
        "wifiOnly",
      ),
    )
    // Fields are read in this order, and the first one that fails throws. Exceptions from the
    // input rules propagate unchanged.
    return Enqueue(
      taskId = OfflineMediaInputRules.taskId(payload.string("taskId")),
      ownerHash = OfflineMediaInputRules.ownerHash(payload.string("ownerHash")),
      generation = generation(payload.number("generation")),
      url = OfflineMediaInputRules.ticketUrl(payload.string("url")),
      expiresAtMs = OfflineMediaInputRules.expiresAt(payload.string("expiresAt")),
      relativePartPath = OfflineMediaInputRules.relativePartPath(payload.string("relativePartPath")),
      expectedBytes = OfflineMediaInputRules.expectedBytes(payload.integer("expectedBytes")),
      mimeType = OfflineMediaInputRules.mimeType(payload.string("mimeType")),
      wifiOnly = payload.boolean("wifiOnly"),
    )
  }

  fun identity(payload: Map<String, Any?>): Identity {
    requireKeys(payload, setOf("taskId", "ownerHash", "generation", "attemptId"))
    return Identity(
      taskId = OfflineMediaInputRules.taskId(payload.string("taskId")),
      ownerHash = OfflineMediaInputRules.ownerHash(payload.string("ownerHash")),
      generation = generation(payload.number("generation")),
      attemptId = OfflineMediaInputRules.attemptId(payload.string("attemptId")),
    )
  }

  /**
   * For example, "downloading" becomes "running" and "expired" becomes "failed", while "queued"
   * passes through as is.
   */
  fun externalState(task: OfflineMediaTask): String = when (task.state) {
    "downloading" -> "running"
    "expired" -> "failed"
    else -> task.state
  }

  /**
   * Checks run in order. A state of "queued" with the code "X" yields the network-unavailable
   * code. A state of "failed" with a null code yields null.
   */
  fun externalErrorCode(task: OfflineMediaTask): String? {
    val code = task.errorCode
    if (code in PUBLIC_ERROR_CODES) return code
    if (task.state == "expired") return "OFFLINE_MEDIA_TICKET_EXPIRED"
    if (task.state == "cancelled") return "OFFLINE_MEDIA_CANCELLED"
    if (task.state == "queued" && code != null) return "OFFLINE_MEDIA_NETWORK_UNAVAILABLE"
    if (task.state == "failed" && code != null) return "OFFLINE_MEDIA_UNAVAILABLE"
    return null
  }

  private fun requireKeys(payload: Map<String, Any?>, expected: Set<String>) {
    require(payload.keys == expected) { "OFFLINE_MEDIA_REQUEST_INVALID" }
  }

  private fun Map<String, Any?>.string(key: String): String = this[key] as? String
    ?: throw IllegalArgumentException("OFFLINE_MEDIA_REQUEST_INVALID")

  /**
   * Any Number subtype is accepted. A Long above 2^53 loses precision when converted to Double.
   */
  private fun Map<String, Any?>.number(key: String): Double = (this[key] as? Number)?.toDouble()
    ?: throw IllegalArgumentException("OFFLINE_MEDIA_REQUEST_INVALID")

  private fun Map<String, Any?>.boolean(key: String): Boolean = this[key] as? Boolean
    ?: throw IllegalArgumentException("OFFLINE_MEDIA_REQUEST_INVALID")

  private fun Map<String, Any?>.integer(key: String): Long {
    val value = number(key)
    require(value.isFinite() && value <= Long.MAX_VALUE.toDouble() && value == floor(value)) {
      "OFFLINE_MEDIA_SIZE_INVALID"
    }
    return value.toLong()
  }

  // The generation must be a finite, non-negative whole number before the input rules check it.
  private fun generation(value: Double): Long {
    // For example, 3.0 gives 3, while -1.0 or NaN throws the generation-invalid code before
    // OfflineMediaInputRules is reached.
    require(value.isFinite() && value >= 0.0 && value <= Long.MAX_VALUE.toDouble() && value == floor(value)) {
      "OFFLINE_MEDIA_GENERATION_INVALID"
    }
    return OfflineMediaInputRules.generation(value.toLong())
  }
}
