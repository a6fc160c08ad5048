package expo.modules.mfxofflinemedia

import android.content.Context

/**
 * Removes a task's part file and the in-flight file for its attempt, ignoring the delete results.
 */
internal class DeletePartFileCallback(private val context: Context) : (OfflineMediaTask) -> Unit {
  override fun invoke(current: OfflineMediaTask) {
    val partFile = OfflineMediaPaths.partFile(context, current.ownerHash, current.relativePartPath)
    partFile.delete()
    OfflineMediaPaths.inflightFile(partFile, current.attemptId).delete()
  }
}
