/*
 * Pairs a nullable owner hash with a generation number in one immutable value.
 */
package expo.modules.mfxofflinemedia

data class OfflineMediaActiveOwner(val ownerHash: String?, val generation: Long)
