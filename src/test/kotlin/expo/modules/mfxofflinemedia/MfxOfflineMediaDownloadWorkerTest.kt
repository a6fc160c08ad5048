/*
 * Runs whole downloads through the worker and checks the final state and error code of the single
 * listed task. Each test makes the server misbehave in one way, and outcome() waits for
 * WorkManager to go idle before reading the result. The worker companion's classifiers are also
 * tested directly with fixed inputs. outcome() activates OWNER_A because Host.part() looks only
 * under that owner's folder.
 */
package expo.modules.mfxofflinemedia

import expo.modules.host.Host
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.OWNER_A
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.downloads
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueue
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueuePayload
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.part
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The download worker's outcomes against the media server, and its companion's rules. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MfxOfflineMediaDownloadWorkerTest {
  private val host = Host(OfflineMediaFixtures.media)

  @After
  fun close() = host.close()

  private fun outcome(payload: Map<String, Any?>): List<Any?> {
    host.call("MfxOfflineMedia", "activateOwner", OWNER_A)
    // The task id is taken from the payload itself, so the identity and the payload always agree.
    host.enqueue(payload["taskId"] as String, payload)
    host.await()
    val task = host.downloads().single()
    // Neither the part nor the attempt's in-flight file is left.
    assertEquals(emptyList<String>(), host.part().parentFile!!.list()!!.toList())
    return listOf(task["state"], task["errorCode"])
  }

  @Test
  fun aMissingFileFailsWithItsHttpStatus() {
    // The server is expected to answer with an error status, but not one of the statuses treated
    // as a ticket denial.
    assertEquals(listOf("failed", "OFFLINE_MEDIA_HTTP_STATUS"), outcome(host.enqueuePayload("missing", url = "${host.server.baseUrl}/missing.png")))
  }

  @Test
  fun aWrongMimeTypeFailsAsAMismatch() {
    // red.png is declared as JPEG, so the served type does not match.
    assertEquals(listOf("failed", "OFFLINE_MEDIA_MIME_MISMATCH"), outcome(host.enqueuePayload("mime", mimeType = "image/jpeg")))
  }

  @Test
  fun aWrongSizeFailsAsAMismatch() {
    // The declared size differs from red.png's real length, which the fixtures use by default.
    assertEquals(listOf("failed", "OFFLINE_MEDIA_SIZE_MISMATCH"), outcome(host.enqueuePayload("size", expectedBytes = 78.0)))
  }

  @Test
  fun aDeniedTicketMarksTheTaskExpired() {
    // The route is added on the underlying HTTP server and answers 410 with no body, since -1
    // means no response length.
    host.server.server.createContext("/denied.png") { exchange -> exchange.sendResponseHeaders(410, -1); exchange.close() }
    assertEquals(listOf("failed", "OFFLINE_MEDIA_TICKET_EXPIRED"), outcome(host.enqueuePayload("denied", url = "${host.server.baseUrl}/denied.png")))
  }

  @Test
  fun companionRulesClassifyExpiryStatusesAndIoErrors() {
    val worker = MfxOfflineMediaDownloadWorker
    // Expiry is inclusive: against now = 1000, an expiry of 999 or 1000 already counts as expired,
    // while 1001 does not.
    assertEquals(listOf(true, true, false), listOf(999L, 1000L, 1001L).map { worker.isExpiredBeforeRequest(it, nowMs = 1000L) })
    // Only 401, 403 and 410 count as denials. A 404 falls to the generic status failure, as the
    // next line shows.
    assertEquals(listOf(true, true, true, false, false), listOf(401, 403, 410, 404, 200).map { worker.isTicketDeniedResponse(it) })
    // A redirect is refused with its own code rather than followed.
    assertEquals(listOf("OFFLINE_MEDIA_REDIRECT_BLOCKED", "OFFLINE_MEDIA_HTTP_STATUS", "OFFLINE_MEDIA_HTTP_STATUS"), listOf(302, 404, 500).map { worker.failureCodeForHttpResponse(it) })
    assertEquals(
      listOf("OFFLINE_MEDIA_TIMEOUT", "OFFLINE_MEDIA_TLS_FAILED", "OFFLINE_MEDIA_IO_FAILED"),
      listOf(SocketTimeoutException(), SSLException("handshake"), IOException()).map { worker.failureCodeForIOException(it) },
    )
  }
}
