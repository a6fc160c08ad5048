package expo.modules.mfxofflinemedia

/**
 * Pairs a task with whether it was removed.
 */
data class OfflineMediaAcknowledgement(
  val task: OfflineMediaTask,
  val removed: Boolean,
)
