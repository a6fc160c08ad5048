/*
 * Checks the optional owner hash, records it as the store's active owner and returns the resulting
 * generation. When the owner really changes, it cancels WorkManager work tagged for the previous
 * owner.
 */
package expo.modules.mfxofflinemedia

import androidx.work.WorkManager

internal fun MfxOfflineMediaModule.activateOwner(ownerHash: String?): Map<String, Any> {
  val context = reactContext()
  val store = OfflineMediaTaskStore(context)
  val safeOwnerHash = if (ownerHash == null) {
    null
  } else {
    try {
      OfflineMediaInputRules.ownerHash(ownerHash)
    } catch (error: IllegalArgumentException) {
      // A rejected hash is rethrown as a coded error, so nothing is stored or cancelled.
      throw error.coded()
    }
  }
  // Read before activating so the old hash is still known for tag cancellation.
  val previous = store.activeOwner()
  val next = store.activateOwner(safeOwnerHash)
  // Switching owners drops all work queued for the previous owner.
  if (previous.ownerHash != next.ownerHash && previous.ownerHash != null) {
    WorkManager.getInstance(context).cancelAllWorkByTag(
      MfxOfflineMediaModule.ownerTag(previous.ownerHash),
    )
  }
  return mapOf("generation" to next.generation)
}
