package expo.modules.mfxofflinemedia

import java.net.URI
import java.time.Instant

internal object OfflineMediaInputRules {
  private val ownerHashPattern = Regex("^[a-f0-9]{64}$")
  private val attemptIdPattern = Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")
  private val taskIdPattern = Regex("^[A-Za-z0-9_-]{1,128}$")
  private val partFilePattern =
    Regex("^[a-f0-9]{64}(?:\\.[a-z0-9]{1,10})?\\.part$")
  private val offlineMimeTypes =
    setOf(
      "image/jpeg",
      "image/png",
      "image/webp",
      "image/heic",
      "video/mp4",
      "video/quicktime",
    )
  private const val maxJavaScriptSafeInteger = (1L shl 53) - 1
  private const val maxTicketLifetimeMs = 5 * 60_000L

  /** Validate an owner namespace hash. */
  fun ownerHash(value: String): String {
    require(ownerHashPattern.matches(value)) { "OFFLINE_MEDIA_OWNER_INVALID" }
    return value
  }

  /** Validate a task identifier. */
  fun taskId(value: String): String {
    require(taskIdPattern.matches(value)) { "OFFLINE_MEDIA_TASK_INVALID" }
    return value
  }

  /** Validate an attempt identifier. */
  fun attemptId(value: String): String {
    require(attemptIdPattern.matches(value)) {
      "OFFLINE_MEDIA_ATTEMPT_INVALID"
    }
    return value
  }

  /** Generations must not be negative. */
  fun generation(value: Long): Long {
    require(value >= 0L) { "OFFLINE_MEDIA_GENERATION_INVALID" }
    return value
  }

  /** Accept only `.part` files inside the `temporary` namespace. */
  fun relativePartPath(value: String): String {
    require(value.length in 79..240 &&
      !value.startsWith("/") &&
      !value.startsWith("\\")) {
      "OFFLINE_MEDIA_PATH_INVALID"
    }
    val parts = value.split('/')
    require(parts.size == 2 &&
      parts[0] == "temporary" &&
      partFilePattern.matches(parts[1]) &&
      parts.all {
        it.isNotEmpty() &&
          it != "." &&
          it != ".." &&
          !it.contains('\\')
      }) {
      "OFFLINE_MEDIA_PATH_INVALID"
    }
    return value
  }

  /** Accept only HTTPS URLs with a host and without credentials or fragment. */
  fun ticketUrl(value: String): String {
    val url = try {
      URI(value)
    } catch (_: Exception) {
      throw IllegalArgumentException("OFFLINE_MEDIA_TICKET_INVALID")
    }
    require(url.scheme == "https" &&
      !url.host.isNullOrBlank() &&
      url.userInfo == null &&
      url.fragment == null) {
      "OFFLINE_MEDIA_TICKET_INVALID"
    }
    return value
  }

  /** Sizes must be positive and fit in the JavaScript safe integer range. */
  fun expectedBytes(value: Long): Long {
    require(value in 1..maxJavaScriptSafeInteger) {
      "OFFLINE_MEDIA_SIZE_INVALID"
    }
    return value
  }

  /** Accept only already-normalized MIME types from the allowed set. */
  fun mimeType(value: String): String {
    val normalized = value.trim().lowercase()
    require(normalized == value && normalized in offlineMimeTypes) {
      "OFFLINE_MEDIA_MIME_INVALID"
    }
    return normalized
  }

  /** Normalize a response content type and accept only allowed MIME types. */
  fun responseMimeType(value: String?): String {
    val normalized = value?.substringBefore(';')?.trim()?.lowercase().orEmpty()
    require(normalized in offlineMimeTypes) { "OFFLINE_MEDIA_MIME_INVALID" }
    return normalized
  }

  /** Reject expired tickets and expiries beyond the maximum ticket lifetime. */
  fun expiresAt(
    value: String,
    nowMs: Long = System.currentTimeMillis()
  ): Long {
    val expiry = try {
      Instant.parse(value).toEpochMilli()
    } catch (_: Exception) {
      throw IllegalArgumentException("OFFLINE_MEDIA_TICKET_INVALID")
    }
    require(expiry > nowMs && expiry - nowMs <= maxTicketLifetimeMs) {
      "OFFLINE_MEDIA_TICKET_EXPIRED"
    }
    return expiry
  }
}
