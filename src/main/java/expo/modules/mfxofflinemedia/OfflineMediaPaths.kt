/*
 * Maps owner hashes, relative part paths and file URIs to canonical files under
 * filesDir/mfx-offline, creating the root, owner and intermediate directories when they are
 * missing. Every lookup starts from rootDirectory, and partFile also goes through ownerRoot. Each
 * directory is checked with lstat so that symbolic links are rejected, and results are
 * canonicalized and checked to stay under their parent prefix by requireWithin. Failures surface
 * as IllegalArgumentException with OFFLINE_MEDIA_PATH_INVALID.
 */
package expo.modules.mfxofflinemedia

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

internal object OfflineMediaPaths {
  private const val ROOT_NAME = "mfx-offline"

  /**
   * Resolve a canonical `.part` file inside the owner namespace without
   * crossing symbolic links.
   */
  fun partFile(
    context: Context,
    ownerHash: String,
    relativePartPath: String
  ): File {
    OfflineMediaInputRules.ownerHash(ownerHash)
    val safePath = OfflineMediaInputRules.relativePartPath(relativePartPath)
    val ownerRoot = ownerRoot(context, ownerHash)
    val segments = safePath.split('/')
    var current = ownerRoot
    // Only the directory segments are walked, and for a valid path that is just `temporary`, which
    // is created if absent and checked again after canonicalizing.
    segments.dropLast(1).forEach { segment ->
      current = File(current, segment)
      if (current.exists()) {
        require(current.isDirectory) { "OFFLINE_MEDIA_PATH_INVALID" }
      } else {
        require(current.mkdir()) { "OFFLINE_MEDIA_PATH_INVALID" }
      }
      rejectSymlink(current)
      current = current.canonicalFile
      current = requireWithin(ownerRoot, current)
    }
    val target = File(
      current,
      segments.last()
    ).canonicalFile
    val canonicalTarget = requireWithin(ownerRoot, target)
    // The .part file itself need not exist yet, because rejectSymlink accepts an lstat failure of
    // ENOENT.
    rejectSymlink(canonicalTarget)
    return canonicalTarget
  }

  /** Resolve the staging file of one attempt beside its `.part` target. */
  fun inflightFile(part: File, attemptId: String): File {
    OfflineMediaInputRules.attemptId(attemptId)
    val parent = part.parentFile?.canonicalFile
      ?: throw IllegalArgumentException("OFFLINE_MEDIA_PATH_INVALID")
    rejectSymlink(parent)
    val staged = File(
      parent,
      attemptStagingName(part.name, attemptId)
    ).canonicalFile
    // Canonicalizing must not move the staging file out of the part's directory; for example, part
    // <hash>.part with attempt id A stages as .<hash>.part.A.inflight beside it.
    require(staged.parentFile == parent) { "OFFLINE_MEDIA_PATH_INVALID" }
    rejectSymlink(staged)
    return staged
  }

  internal fun attemptStagingName(partName: String, attemptId: String): String {
    OfflineMediaInputRules.attemptId(attemptId)
    require(partName.endsWith(".part")) { "OFFLINE_MEDIA_PATH_INVALID" }
    return ".$partName.$attemptId.inflight"
  }

  /** Accept only file URIs that resolve inside the offline media root. */
  fun fromPrivateUri(context: Context, uri: String): File {
    require(uri.startsWith("file://")) {
      "OFFLINE_MEDIA_PATH_INVALID"
    }
    val root = rootDirectory(context)
    val target = File(uri.removePrefix("file://")).canonicalFile
    val canonicalTarget = requireWithin(root, target)
    rejectSymlink(canonicalTarget)
    return canonicalTarget
  }

  private fun ownerRoot(context: Context, ownerHash: String): File {
    val root = rootDirectory(context)
    val owner = File(root, ownerHash)
    if (owner.exists()) {
      require(owner.isDirectory) { "OFFLINE_MEDIA_PATH_INVALID" }
    } else {
      require(owner.mkdir()) { "OFFLINE_MEDIA_PATH_INVALID" }
    }
    rejectSymlink(owner)
    val canonicalOwner = owner.canonicalFile
    return requireWithin(root, canonicalOwner)
  }

  private fun rootDirectory(context: Context): File {
    val root = File(context.filesDir, ROOT_NAME)
    if (root.exists()) {
      require(root.isDirectory) { "OFFLINE_MEDIA_PATH_INVALID" }
    } else {
      require(root.mkdir()) { "OFFLINE_MEDIA_PATH_INVALID" }
    }
    rejectSymlink(root)
    return root.canonicalFile
  }

  private fun requireWithin(root: File, candidate: File): File {
    // The trailing separator makes /root-other fail the prefix check for /root, and the root path
    // itself never passes.
    val rootPath = root.path + File.separator
    require(candidate.path.startsWith(rootPath)) { "OFFLINE_MEDIA_PATH_INVALID" }
    return candidate
  }

  private fun rejectSymlink(file: File) {
    try {
      if (OsConstants.S_ISLNK(Os.lstat(file.absolutePath).st_mode)) {
        throw IllegalArgumentException("OFFLINE_MEDIA_PATH_INVALID")
      }
    } catch (error: ErrnoException) {
      // A missing file is allowed; any other lstat error is treated as an invalid path.
      if (error.errno != OsConstants.ENOENT) {
        throw IllegalArgumentException("OFFLINE_MEDIA_PATH_INVALID")
      }
    }
  }
}
