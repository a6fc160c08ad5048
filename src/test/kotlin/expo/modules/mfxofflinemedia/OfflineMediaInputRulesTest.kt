/*
 * Unit-tests OfflineMediaInputRules and OfflineMediaBridgePayload directly, without a Host, and
 * reads each failure's code from the IllegalArgumentException message. assertRule checks one
 * passing value and then requires every failing value to give the same code.
 */
package expo.modules.mfxofflinemedia

import org.junit.Assert.assertEquals
import org.junit.Test

/** Each input rule: a value that passes, then each kind that fails, with its code. */
class OfflineMediaInputRulesTest {
  private val rules = OfflineMediaInputRules
  private val hash = "0123456789abcdef".repeat(4)
  private val now = 1_700_000_000_000L

  /**
   * A null code means the block returned. Any exception other than IllegalArgumentException
   * escapes and fails the test.
   */
  private fun code(block: () -> Any): String? = try {
    block()
    null
  } catch (error: IllegalArgumentException) {
    error.message
  }

  private fun assertRule(code: String, rule: (String) -> Any, passes: String, vararg fails: String) {
    assertEquals(null, code { rule(passes) })
    // The expected code doubles as the assert message, so a failure names the rule that broke.
    fails.forEach { assertEquals(it, code, code { rule(it) }) }
  }

  @Test
  fun identifiers() {
    // A valid hash is 64 lowercase hex characters. 63 characters, uppercase letters and a trailing
    // newline all fail, so the match covers the whole string.
    assertRule("OFFLINE_MEDIA_OWNER_INVALID", rules::ownerHash, hash, hash.drop(1), hash.uppercase(), "$hash\n")
    // The empty string, a colon, a slash and 129 characters all fail.
    assertRule("OFFLINE_MEDIA_TASK_INVALID", rules::taskId, "photo_1-a", "", "a:b", "a/b", "x".repeat(129))
    // Only lowercase, hyphenated UUID text passes.
    assertRule("OFFLINE_MEDIA_ATTEMPT_INVALID", rules::attemptId, "0f8fad5b-d9cb-469f-a165-70867728950e", "0F8FAD5B-D9CB-469F-A165-70867728950E", "0f8fad5bd9cb469fa16570867728950e")
    // Generation 0 is valid and -1 is not.
    assertEquals(listOf(null, "OFFLINE_MEDIA_GENERATION_INVALID"), listOf(0L, -1L).map { code { rules.generation(it) } })
  }

  @Test
  fun relativePartPath() {
    // A part path must be relative, sit under temporary/, contain no .. segment, use a lowercase
    // hash and end in .part.
    assertRule(
      "OFFLINE_MEDIA_PATH_INVALID", rules::relativePartPath, "temporary/$hash.jpg.part",
      "temporary/../$hash.jpg.part", "/temporary/$hash.jpg.part", "permanent/$hash.jpg.part", "temporary/${hash.uppercase()}.jpg.part", "temporary/$hash.jpg",
    )
  }

  @Test
  fun ticketUrlAndExpiry() {
    // A URL needs https and must have no user info or fragment, while a query string is allowed.
    assertRule("OFFLINE_MEDIA_TICKET_INVALID", rules::ticketUrl, "https://media.example/a.png?t=1", "http://media.example/a.png", "https://user:pw@media.example/a.png", "https://media.example/a.png#f")
    // Builds an expiry the given number of minutes after now.
    val expiry = { minutes: Long -> code { rules.expiresAt(java.time.Instant.ofEpochMilli(now + minutes * 60_000).toString(), now) } }
    // 5 minutes passes. 0 and -1 are expired, and 6 also fails with the expired code, so an expiry
    // too far ahead is refused too.
    assertEquals(listOf(null, "OFFLINE_MEDIA_TICKET_EXPIRED", "OFFLINE_MEDIA_TICKET_EXPIRED", "OFFLINE_MEDIA_TICKET_EXPIRED"), listOf(5L, 0L, -1L, 6L).map(expiry))
    // Text that does not parse as an instant is invalid rather than expired.
    assertEquals("OFFLINE_MEDIA_TICKET_INVALID", code { rules.expiresAt("tomorrow", now) })
  }

  @Test
  fun sizesAndMimeTypes() {
    // Sizes run from 1 to 2^53 - 1, JavaScript's largest safe integer. Both 0 and 2^53 fail.
    assertEquals(listOf(null, null, "OFFLINE_MEDIA_SIZE_INVALID", "OFFLINE_MEDIA_SIZE_INVALID"), listOf(1L, (1L shl 53) - 1, 0L, 1L shl 53).map { code { rules.expectedBytes(it) } })
    // A declared type must be lowercase and one of the accepted image types.
    assertRule("OFFLINE_MEDIA_MIME_INVALID", rules::mimeType, "image/webp", "IMAGE/PNG", "", "text/plain")
    // A response header is lowercased and loses its parameters before comparison.
    assertEquals("image/png", rules.responseMimeType("Image/PNG; charset=binary"))
    assertEquals(listOf("OFFLINE_MEDIA_MIME_INVALID", "OFFLINE_MEDIA_MIME_INVALID"), listOf(null, "").map { code { rules.responseMimeType(it) } })
  }

  @Test
  fun bridgePayloadTakesExactKeysAndWholeNumbers() {
    // The identity arrives with Double numbers, and 2.0 becomes 2L.
    val identity = mapOf("taskId" to "t", "ownerHash" to hash, "generation" to 2.0, "attemptId" to "0f8fad5b-d9cb-469f-a165-70867728950e")
    assertEquals(2L, OfflineMediaBridgePayload.identity(identity).generation)
    assertEquals("OFFLINE_MEDIA_REQUEST_INVALID", code { OfflineMediaBridgePayload.identity(identity - "attemptId") })
    assertEquals("OFFLINE_MEDIA_REQUEST_INVALID", code { OfflineMediaBridgePayload.identity(identity + ("extra" to null)) })
    // A wrong key set or a string number is a request error. A fractional or negative generation
    // gets the generation code instead.
    assertEquals("OFFLINE_MEDIA_REQUEST_INVALID", code { OfflineMediaBridgePayload.identity(identity + ("generation" to "2")) })
    assertEquals("OFFLINE_MEDIA_GENERATION_INVALID", code { OfflineMediaBridgePayload.identity(identity + ("generation" to 2.5)) })
    assertEquals("OFFLINE_MEDIA_GENERATION_INVALID", code { OfflineMediaBridgePayload.identity(identity + ("generation" to -1.0)) })
    val enqueue = mapOf(
      "taskId" to "t", "ownerHash" to hash, "generation" to 2.0, "url" to "https://media.example/a.png",
      "expiresAt" to java.time.Instant.now().plusSeconds(60).toString(), "relativePartPath" to "temporary/$hash.png.part",
      "expectedBytes" to 12.5, "mimeType" to "image/png", "wifiOnly" to true,
    )
    // A fractional size is a size error, and 12.0 reads as 12.
    assertEquals("OFFLINE_MEDIA_SIZE_INVALID", code { OfflineMediaBridgePayload.enqueue(enqueue) })
    assertEquals(12L, OfflineMediaBridgePayload.enqueue(enqueue + ("expectedBytes" to 12.0)).expectedBytes)
  }
}
