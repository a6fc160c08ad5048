/*
 * Tests the fence rules on OfflineMediaTaskStore's companion against one in-memory task, then a
 * save and load round trip under Robolectric. canActOnTask requires the active owner and
 * generation to match, and its last two arguments to share task id, generation and attempt id.
 * canUpdate applies the same checks and also refuses a cancelled second argument.
 */
package expo.modules.mfxofflinemedia

import expo.modules.mfxofflinemedia.OfflineMediaTaskStore.Companion.canActOnTask
import expo.modules.mfxofflinemedia.OfflineMediaTaskStore.Companion.canUpdate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

/** The store's fence rules, and what an encrypted row or owner reads back as. */
@RunWith(RobolectricTestRunner::class)
class OfflineMediaTaskStoreTest {
  private val owner = "c".repeat(64)
  private val task = OfflineMediaTask(
    "t", owner, 2, "0f8fad5b-d9cb-469f-a165-70867728950e", "https://media.example/a.png", 0,
    "temporary/${"d".repeat(64)}.png.part", 10, "image/png", false, "queued", 0, null,
  )

  @Test
  fun fenceRulesNeedTheSameAttemptUnderTheActiveOwnerAndFreezeCancelledTasks() {
    val active = OfflineMediaActiveOwner(owner, 2)
    assertEquals(listOf(true, true), listOf(canActOnTask(active, task, task), canUpdate(active, task, task)))
    val others = listOf(task.copy(attemptId = "1f8fad5b-d9cb-469f-a165-70867728950e"), task.copy(taskId = "u"), task.copy(generation = 1))
    assertEquals(listOf(false, false, false), others.map { canActOnTask(active, task, it) })
    // A different owner hash, or a newer active generation, is enough to block the task.
    assertEquals(listOf(false, false), listOf(OfflineMediaActiveOwner("e".repeat(64), 2), OfflineMediaActiveOwner(owner, 3)).map { canActOnTask(it, task, task) })
    val cancelled = task.copy(state = "cancelled")
    assertEquals(listOf(true, false), listOf(canActOnTask(active, cancelled, task), canUpdate(active, cancelled, task)))
  }

  @Test
  fun storedNullsReadBackAsNull() {
    // The provider is installed before the store is built, as Host does in its init.
    AndroidKeyStoreProvider.install()
    val store = OfflineMediaTaskStore(RuntimeEnvironment.getApplication())
    store.activateOwner(owner)
    // Clearing the owner after one activation still raises the generation to 2, and the owner
    // reads back as null.
    assertEquals(OfflineMediaActiveOwner(null, 2), store.activateOwner(null))
    assertEquals(OfflineMediaActiveOwner(null, 2), store.activeOwner())
    store.save(task)
    // The saved task, null error code included, loads back equal. An unknown id loads as null.
    assertEquals(task, store.load("t"))
    assertEquals(null, store.load("u"))
  }
}
