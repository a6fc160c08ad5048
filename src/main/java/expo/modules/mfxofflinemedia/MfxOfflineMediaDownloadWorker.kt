/*
 * Downloads one offline media part over HTTPS as a WorkManager job, streaming into an inflight
 * file and moving it onto the part file only after the response's status, MIME type and byte count
 * all match the stored task. Before each state change and during streaming, the worker checks the
 * task against OfflineMediaTaskStore, so a superseded task stops the work without overwriting
 * newer state. Outcomes are stored as task state plus an error code, and the worker returns retry
 * only when an IOException left the task queued. The companion holds input keys, error codes and
 * pure helpers for status decisions.
 */
package expo.modules.mfxofflinemedia

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MfxOfflineMediaDownloadWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    // Missing input returns success, not failure, so WorkManager does not reschedule a job that
    // can never find its task.
    val taskId = inputData.getString(INPUT_TASK_ID) ?: return@withContext Result.success()
    val ownerHash = inputData.getString(INPUT_OWNER_HASH) ?: return@withContext Result.success()
    // An absent generation reads as -1, which then matches only a stored task whose generation is
    // also -1.
    val generation = inputData.getLong(INPUT_GENERATION, -1)
    val attemptId = inputData.getString(INPUT_ATTEMPT_ID) ?: return@withContext Result.success()
    val store = OfflineMediaTaskStore(applicationContext)
    val task = store.load(taskId) ?: return@withContext Result.success()
    // A job whose owner hash, generation or attempt id differs from the stored task leaves the
    // store untouched.
    if (!matchesInput(task, ownerHash, generation, attemptId)) {
      return@withContext Result.success()
    }
    if (!store.isCurrent(task)) {
      cancelWithoutCallback(store, task)
      return@withContext Result.success()
    }
    // Expiry is checked before any network request, and a deadline equal to now already counts as
    // expired.
    if (isExpiredBeforeRequest(task.expiresAtMs)) {
      store.updateIfCurrent(task) {
        it.copy(state = "expired", errorCode = ERROR_TICKET_EXPIRED)
      }
      return@withContext Result.success()
    }

    // An unresolvable part or inflight path fails the task permanently instead of retrying.
    val part = try {
      OfflineMediaPaths.partFile(applicationContext, task.ownerHash, task.relativePartPath)
    } catch (_: Exception) {
      store.updateIfCurrent(task) {
        it.copy(state = "failed", errorCode = ERROR_PATH_INVALID)
      }
      return@withContext Result.success()
    }
    val inflight = try {
      OfflineMediaPaths.inflightFile(part, task.attemptId)
    } catch (_: Exception) {
      store.updateIfCurrent(task) {
        it.copy(state = "failed", errorCode = ERROR_PATH_INVALID)
      }
      return@withContext Result.success()
    }
    // This write marks the task downloading and resets progress; a null result means the task is
    // no longer current, so the job stops.
    if (store.updateIfCurrent(task) {
        it.copy(state = "downloading", bytesDownloaded = 0L, errorCode = null)
      } == null
    ) return@withContext Result.success()

    var connection: HttpsURLConnection? = null
    try {
      // A non-HTTPS URL makes the cast yield null, and the generic Exception handler below turns
      // this into ERROR_UNAVAILABLE.
      connection = URL(task.url).openConnection() as? HttpsURLConnection
        ?: throw IllegalArgumentException(ERROR_UNAVAILABLE)
      // Redirects are not followed, so a 3xx status reaches failureCodeForHttpResponse and becomes
      // ERROR_REDIRECT_BLOCKED.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = CONNECT_TIMEOUT_MS
      connection.readTimeout = READ_TIMEOUT_MS
      connection.useCaches = false
      connection.requestMethod = "GET"
      connection.connect()

      val responseCode = connection.responseCode
      // A 401, 403 or 410 marks the task expired rather than failed.
      if (isTicketDeniedResponse(responseCode)) {
        store.updateIfCurrent(task) {
          inflight.delete()
          it.copy(state = "expired", errorCode = ERROR_TICKET_EXPIRED)
        }
        return@withContext Result.success()
      }
      if (responseCode != HttpURLConnection.HTTP_OK) {
        store.updateIfCurrent(task) {
          it.copy(state = "failed", bytesDownloaded = 0L, errorCode = failureCodeForHttpResponse(responseCode))
        }
        return@withContext Result.success()
      }
      // A content type that responseMimeType rejects maps to null and is handled by the same
      // mismatch check as a wrong type.
      val contentType = try {
        OfflineMediaInputRules.responseMimeType(connection.contentType)
      } catch (_: IllegalArgumentException) {
        null
      }
      if (contentType != task.mimeType) {
        store.updateIfCurrent(task) {
          inflight.delete()
          it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_MIME_MISMATCH)
        }
        return@withContext Result.success()
      }
      // A length of -1 means the server sent no length, so only the streaming count below enforces
      // size; with 1000 expected, a header of 1200 fails here before any body is read.
      val contentLength = connection.contentLengthLong
      if (contentLength >= 0 && contentLength != task.expectedBytes) {
        store.updateIfCurrent(task) {
          inflight.delete()
          it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_SIZE_MISMATCH)
        }
        return@withContext Result.success()
      }

      BufferedInputStream(connection.inputStream).use { input ->
        val output = store.withCurrent(task) { FileOutputStream(inflight, false) }
        if (output == null) {
          inflight.delete()
          cancelWithoutCallback(store, task)
          return@withContext Result.success()
        }
        output.use { fileOutput ->
          var total = 0L
          var reachedEnd = false
          val buffer = ByteArray(BUFFER_SIZE)
          // Stop requests and task currency are re-checked before every read, so cancellation
          // takes effect within one buffer.
          while (!isStopped && isStillCurrent(store, task)) {
            val read = input.read(buffer)
            if (read < 0) {
              reachedEnd = true
              break
            }
            if (read == 0) continue
            total += read
            // The limit is checked before writing: with 100 expected bytes, 64 already read and
            // another 64 arriving, the total reaches 128 and fails without writing the extra
            // bytes.
            if (total > task.expectedBytes) {
              store.updateIfCurrent(task) {
                inflight.delete()
                it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_SIZE_EXCEEDED)
              }
              return@withContext Result.success()
            }
            // Each write happens only while the task is current; otherwise the partial file is
            // removed and the task cancelled.
            if (!store.writeIfCurrent(task) { fileOutput.write(buffer, 0, read) }) {
              fileOutput.flush()
              inflight.delete()
              cancelWithoutCallback(store, task)
              return@withContext Result.success()
            }
          }
          fileOutput.flush()
          // The loop ended without reaching the end of the stream, or the task went stale meanwhile.
          if (!reachedEnd || isStopped || !isStillCurrent(store, task)) {
            inflight.delete()
            cancelWithoutCallback(store, task)
            return@withContext Result.success()
          }
          // A stream that ends early, for example after 90 of 100 bytes, fails as a size mismatch.
          if (total != task.expectedBytes) {
            store.updateIfCurrent(task) {
              inflight.delete()
              it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_SIZE_MISMATCH)
            }
            return@withContext Result.success()
          }
          try {
            // The existing part is deleted before the rename so the inflight file can take its
            // place; both steps run only if the task is current.
            val completed = store.completePartIfCurrent(task, total) {
              if (part.exists() && !part.delete()) throw IOException("OFFLINE_MEDIA_PART_REPLACE_FAILED")
              if (!inflight.renameTo(part)) throw IOException("OFFLINE_MEDIA_PART_REPLACE_FAILED")
            }
            if (!completed) {
              inflight.delete()
            }
          } catch (_: IOException) {
            inflight.delete()
            store.updateIfCurrent(task) {
              it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_IO_FAILED)
            }
          }
          Result.success()
        }
      }
    } catch (error: IOException) {
      // With MAX_RETRIES of 1, a first run with runAttemptCount 0 re-queues the task, and the next
      // run records a failure code that depends on the exception type; expiry takes precedence
      // over both.
      val updated = store.updateIfCurrent(task) {
        if (System.currentTimeMillis() >= it.expiresAtMs) {
          inflight.delete()
          it.copy(state = "expired", bytesDownloaded = 0L, errorCode = ERROR_TICKET_EXPIRED)
        } else if (runAttemptCount >= MAX_RETRIES) {
          inflight.delete()
          it.copy(state = "failed", bytesDownloaded = 0L, errorCode = failureCodeForIOException(error))
        } else {
          inflight.delete()
          it.copy(state = "queued", bytesDownloaded = 0L, errorCode = ERROR_NETWORK)
        }
      }
      // Only a queued result returns retry; a null result means another writer now owns the task.
      if (updated == null) Result.success() else if (updated.state == "queued") Result.retry() else Result.success()
    } catch (error: Exception) {
      inflight.delete()
      store.updateIfCurrent(task) {
        it.copy(state = "failed", bytesDownloaded = 0L, errorCode = ERROR_UNAVAILABLE)
      }
      Result.success()
    } finally {
      // The connection is closed on every path, including the early returns inside the try block.
      connection?.disconnect()
    }
  }

  /**
   * Each call reads the store again, so a task changed by another writer is seen during streaming.
   */
  private fun isStillCurrent(store: OfflineMediaTaskStore, task: OfflineMediaTask): Boolean = store.isCurrent(task)

  /**
   * Writes the cancelled state only while the task is still current, so newer state is left in
   * place.
   */
  private fun cancelWithoutCallback(store: OfflineMediaTaskStore, task: OfflineMediaTask) {
    store.updateIfCurrent(task) {
      it.copy(state = "cancelled", errorCode = ERROR_CANCELLED)
    }
  }

  companion object {
    const val INPUT_TASK_ID = "taskId"
    const val INPUT_OWNER_HASH = "ownerHash"
    const val INPUT_GENERATION = "generation"
    const val INPUT_ATTEMPT_ID = "attemptId"
    const val ERROR_CANCELLED = "OFFLINE_MEDIA_CANCELLED"
    const val ERROR_TICKET_EXPIRED = "OFFLINE_MEDIA_TICKET_EXPIRED"
    const val ERROR_PATH_INVALID = "OFFLINE_MEDIA_PATH_INVALID"
    const val ERROR_NETWORK = "OFFLINE_MEDIA_NETWORK_UNAVAILABLE"
    const val ERROR_REDIRECT_BLOCKED = "OFFLINE_MEDIA_REDIRECT_BLOCKED"
    const val ERROR_HTTP_STATUS = "OFFLINE_MEDIA_HTTP_STATUS"
    const val ERROR_MIME_MISMATCH = "OFFLINE_MEDIA_MIME_MISMATCH"
    const val ERROR_SIZE_MISMATCH = "OFFLINE_MEDIA_SIZE_MISMATCH"
    const val ERROR_SIZE_EXCEEDED = "OFFLINE_MEDIA_SIZE_EXCEEDED"
    const val ERROR_IO_FAILED = "OFFLINE_MEDIA_IO_FAILED"
    const val ERROR_TIMEOUT = "OFFLINE_MEDIA_TIMEOUT"
    const val ERROR_TLS_FAILED = "OFFLINE_MEDIA_TLS_FAILED"
    const val ERROR_UNAVAILABLE = "OFFLINE_MEDIA_UNAVAILABLE"
    /**
     * Compared with runAttemptCount, which starts at 0, so this allows a single retry.
     */
    private const val MAX_RETRIES = 1
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * All three values must match, so a job enqueued for an earlier attempt of the same task id is
     * ignored.
     */
    internal fun matchesInput(
      task: OfflineMediaTask,
      ownerHash: String,
      generation: Long,
      attemptId: String,
    ): Boolean {
      return task.ownerHash == ownerHash && task.generation == generation && task.attemptId == attemptId
    }

    internal fun isExpiredBeforeRequest(expiresAtMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
      return expiresAtMs <= nowMs
    }

    internal fun isTicketDeniedResponse(statusCode: Int): Boolean {
      return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
        statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
        statusCode == HttpURLConnection.HTTP_GONE
    }

    /**
     * Only 300 to 399 count as redirects; for example, 404 or 500 give ERROR_HTTP_STATUS.
     */
    internal fun failureCodeForHttpResponse(statusCode: Int): String {
      return if (statusCode in 300..399) ERROR_REDIRECT_BLOCKED else ERROR_HTTP_STATUS
    }

    /**
     * Timeouts and TLS errors get their own codes; every other IOException is reported as
     * ERROR_IO_FAILED.
     */
    internal fun failureCodeForIOException(error: IOException): String {
      return when (error) {
        is SocketTimeoutException -> ERROR_TIMEOUT
        is SSLException -> ERROR_TLS_FAILED
        else -> ERROR_IO_FAILED
      }
    }
  }
}
