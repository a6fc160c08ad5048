package expo.modules.mfxofflinemedia

import android.content.Context

/**
 * Deletes a task's part file and its per-attempt in-flight file once a cancelled worker has
 * stopped.
 */
internal class CancelPartFileCallback(private val context: Context) : (OfflineMediaTask) -> Unit {
  override fun invoke(current: OfflineMediaTask) {
    val partFile = OfflineMediaPaths.partFile(context, current.ownerHash, current.relativePartPath)
    partFile.delete()
    OfflineMediaPaths.inflightFile(partFile, current.attemptId).delete()
  }
}
