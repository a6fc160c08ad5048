/*
 * Exercises each MfxOfflineMedia function end to end through Host: sha256File, activateOwner,
 * enqueueDownload with listDownloads, cancelDownload, discardDownload and acknowledgeDownload.
 * downloadRed activates OWNER_A, enqueues red.png and waits for WorkManager to idle, so the part
 * has been published before any assertion reads it.
 */
package expo.modules.mfxofflinemedia

import expo.modules.host.Host
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.OWNER_A
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.OWNER_B
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.downloads
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueue
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueuePayload
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.part
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.red
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.sha256
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** One test a job of MfxOfflineMedia, each through the module as the host calls it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OfflineMediaJobsTest {
  private val host = Host(OfflineMediaFixtures.media)

  @After
  fun close() = host.close()

  private fun call(function: String, vararg args: Any?) = host.call("MfxOfflineMedia", function, *args)

  private fun downloadRed(taskId: String): Map<String, Any?> {
    call("activateOwner", OWNER_A)
    return host.enqueue(taskId).also { host.await() }
  }

  @Test
  fun sha256FileHashesOnlyFilesInsideTheOfflineRoot() {
    // A file directly under mfx-offline already counts as inside the root.
    val inside = File(host.app.filesDir, "mfx-offline/file.bin").apply { parentFile!!.mkdirs(); writeText("abc") }
    // The expected value is the lowercase hex SHA-256 of the three bytes just written.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", "file://${inside.path}"))
    val outside = File(host.app.filesDir, "file.bin").apply { writeText("abc") }
    // The same bytes one folder up are refused with a path error instead of being hashed.
    assertEquals("OFFLINE_MEDIA_PATH_INVALID", host.error("MfxOfflineMedia", "sha256File", "file://${outside.path}"))
  }

  @Test
  fun activateOwnerBumpsTheGenerationForEachNewOwner() {
    // Re-activating the same owner keeps the generation. Each change, including to no owner, adds
    // one, so A, A, B, null, A gives 1, 1, 2, 3, 4.
    val generations = listOf(OWNER_A, OWNER_A, OWNER_B, null, OWNER_A).map { (call("activateOwner", it) as Map<*, *>)["generation"] }
    assertEquals(listOf(1L, 1L, 2L, 3L, 4L), generations)
    // Uppercase hex is an invalid owner.
    assertEquals("OFFLINE_MEDIA_OWNER_INVALID", host.error("MfxOfflineMedia", "activateOwner", "A".repeat(64)))
  }

  @Test
  fun enqueueDownloadPublishesThePartAndListDownloadsShowsItCompleted() {
    val queued = downloadRed("red")
    val listed = host.downloads().single()
    // A completed row carries the attempt id from enqueue, a byte count equal to red.png's length,
    // and a null error code.
    assertEquals(listOf("red", queued["attemptId"], "completed", red.length(), null), listOf(listed["taskId"], listed["attemptId"], listed["state"], listed["bytesDownloaded"], listed["errorCode"]))
    assertArrayEquals(red.readBytes(), host.part().readBytes())
    assertEquals(red.sha256(), call("sha256File", "file://${host.part().path}"))
    // Only the part remains in its folder, so no in-flight file is left beside it.
    assertEquals(listOf(host.part().name), host.part().parentFile!!.list()!!.toList())
  }

  @Test
  fun cancelDownloadStopsAWaitingDownloadAndRemovesItsFiles() {
    call("activateOwner", OWNER_A)
    host.network("mobile")
    val identity = host.enqueue("red", host.enqueuePayload("red", wifiOnly = true))
    // On mobile, the wifi-only work never starts. Cancelling it reports cancelled and stopped, and
    // leaves no part file and no row.
    assertEquals(mapOf("state" to "cancelled", "stopped" to true), call("cancelDownload", identity))
    assertFalse(host.part().exists())
    assertEquals(emptyList<Any>(), host.downloads())
  }

  @Test
  fun discardDownloadDeletesACompletedPartAndItsRow() {
    val identity = downloadRed("red")
    // Discard removes both the part and the row. Acknowledge, below, removes only the row.
    assertEquals(mapOf("state" to "completed", "removed" to true), call("discardDownload", identity))
    assertFalse(host.part().exists())
    assertEquals(emptyList<Any>(), host.downloads())
  }

  @Test
  fun acknowledgeDownloadRemovesTheRowAndKeepsThePart() {
    val identity = downloadRed("red")
    assertEquals(mapOf("state" to "completed", "removed" to true), call("acknowledgeDownload", identity))
    assertTrue(host.part().exists())
    assertEquals(emptyList<Any>(), host.downloads())
  }
}
