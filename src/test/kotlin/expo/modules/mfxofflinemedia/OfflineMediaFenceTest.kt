/*
 * Checks the fences the module keeps around each task: the active owner hash, the current
 * generation, and the attempt id issued by each enqueue. Each test activates an owner first.
 * Host.network("mobile") then holds wifi-only work in the queue, so a task can be seen before it
 * finishes and released later with wifi.
 */
package expo.modules.mfxofflinemedia

import androidx.work.WorkInfo
import androidx.work.WorkManager
import expo.modules.host.Host
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.OWNER_A
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.OWNER_B
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.downloads
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueue
import expo.modules.mfxofflinemedia.OfflineMediaFixtures.enqueuePayload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The owner, generation and attempt fences of enqueue, cancel, discard and acknowledge. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OfflineMediaFenceTest {
  private val host = Host(OfflineMediaFixtures.media)

  @After
  fun close() = host.close()

  private fun error(function: String, payload: Map<String, Any?>) = host.error("MfxOfflineMedia", function, payload)

  private fun call(function: String, vararg args: Any?) = host.call("MfxOfflineMedia", function, *args)

  @Test
  fun enqueueDownloadRefusesOtherOwnersOldGenerationsBadPayloadsAndALiveAttempt() {
    call("activateOwner", OWNER_A)
    // With OWNER_A active, a payload naming OWNER_B is refused.
    assertEquals("OFFLINE_MEDIA_OWNER_MISMATCH", error("enqueueDownload", host.enqueuePayload("t", owner = OWNER_B)))
    // One activation gives generation 1, so a payload carrying 0 is stale.
    assertEquals("OFFLINE_MEDIA_GENERATION_STALE", error("enqueueDownload", host.enqueuePayload("t", generation = 0.0)))
    // The key set must match exactly: both a missing key and an extra key are invalid.
    assertEquals("OFFLINE_MEDIA_REQUEST_INVALID", error("enqueueDownload", host.enqueuePayload("t") - "wifiOnly"))
    assertEquals("OFFLINE_MEDIA_REQUEST_INVALID", error("enqueueDownload", host.enqueuePayload("t") + ("extra" to 1.0)))
    // A ticket URL using plain http is refused.
    assertEquals("OFFLINE_MEDIA_TICKET_INVALID", error("enqueueDownload", host.enqueuePayload("t", url = host.server.baseUrl.replace("https:", "http:") + "/red.png")))
    host.network("mobile")
    host.enqueue("t", host.enqueuePayload("t", wifiOnly = true))
    // While the first attempt waits for wifi, enqueueing the same task id again is refused as
    // unavailable, and only one row is left.
    assertEquals("OFFLINE_MEDIA_UNAVAILABLE", error("enqueueDownload", host.enqueuePayload("t", wifiOnly = true)))
    assertEquals("queued", host.downloads().single()["state"])
    host.network("wifi")
    // Restoring wifi lets WorkManager run the held attempt to completion.
    host.await()
    assertEquals("completed", host.downloads().single()["state"])
  }

  @Test
  fun anotherOwnerHidesAndCancelsTheOldOwnersWork() {
    call("activateOwner", OWNER_A)
    host.network("mobile")
    val identity = host.enqueue("t", host.enqueuePayload("t", wifiOnly = true))
    // Switching owner is expected both to hide the old owner's rows and to cancel its unique work.
    call("activateOwner", OWNER_B)
    assertEquals(emptyList<Any>(), host.downloads())
    // The unique work name is built from the task id and the attempt id, so the name pins down
    // this one attempt.
    val work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(MfxOfflineMediaModule.workName("t", identity["attemptId"] as String)).get()
    assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    assertEquals("OFFLINE_MEDIA_OWNER_MISMATCH", error("cancelDownload", identity))
  }

  @Test
  fun cancelDiscardAndAcknowledgeRefuseStaleAttemptsAndLeaveUnfinishedTasks() {
    call("activateOwner", OWNER_A)
    val completed = host.enqueue("done").also { host.await() }
    host.network("mobile")
    val queued = host.enqueue("waiting", host.enqueuePayload("waiting", wifiOnly = true))
    // Same task, owner and generation as the completed one, but an attempt id that no enqueue
    // issued.
    val stale = completed + ("attemptId" to "00000000-0000-4000-8000-000000000000")
    for (function in listOf("cancelDownload", "discardDownload", "acknowledgeDownload")) {
      assertEquals("OFFLINE_MEDIA_TASK_STALE", error(function, stale))
    }
    // Cancelling a completed task reports stopped true and the state stays completed.
    assertEquals(mapOf("state" to "completed", "stopped" to true), call("cancelDownload", completed))
    // Discard and acknowledge both leave an unfinished task in place and report removed false, so
    // both rows remain on the next line.
    assertEquals(mapOf("state" to "queued", "removed" to false), call("discardDownload", queued))
    assertEquals(mapOf("state" to "queued", "removed" to false), call("acknowledgeDownload", queued))
    assertEquals(listOf("completed", "queued"), host.downloads().map { it["state"] }.sortedBy { it.toString() })
    call("activateOwner", OWNER_B)
    // After the owner changes, even the completed task's own identity fails with an owner
    // mismatch.
    assertEquals("OFFLINE_MEDIA_OWNER_MISMATCH", error("discardDownload", completed))
  }
}
