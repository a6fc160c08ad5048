/*
 * Holds an OfflineMediaTask together with a removed flag as one value.
 */
package expo.modules.mfxofflinemedia

internal data class OfflineMediaAcknowledgement(
  val task: OfflineMediaTask,
  val removed: Boolean,
)
