// Stand-in for androidx.work, which the registries here don't serve: a small in-process
// WorkManager. Each unique work runs its worker's doWork() on a background thread once its network
// constraint fits the device's connection, is queued again after its backoff on Result.retry(), and
// can be cancelled by name or tag while it waits or runs.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED }

enum class BackoffPolicy { LINEAR }

enum class ExistingWorkPolicy { KEEP }

class Data private constructor(private val values: Map<String, Any?>) {
  fun getString(key: String): String? = values[key] as? String

  fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

  class Builder {
    private val values = mutableMapOf<String, Any?>()

    fun putString(key: String, value: String?) = apply { values[key] = value }

    fun putLong(key: String, value: Long) = apply { values[key] = value }

    fun build() = Data(values.toMap())
  }
}

class Constraints private constructor(val requiredNetworkType: NetworkType) {
  class Builder {
    private var requiredNetworkType = NetworkType.NOT_REQUIRED

    fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

    fun build() = Constraints(requiredNetworkType)
  }
}

class OneTimeWorkRequest private constructor(
  val workerClass: Class<out CoroutineWorker>,
  val constraints: Constraints,
  val backoffDelayMs: Long,
  val inputData: Data,
  val tags: Set<String>,
) {
  class Builder(private val workerClass: Class<out CoroutineWorker>) {
    private var constraints = Constraints.Builder().build()
    private var backoffDelayMs = 30_000L
    private var inputData = Data.Builder().build()
    private val tags = mutableSetOf<String>()

    fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

    fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) = apply {
      // Only LINEAR is accepted here, and the delay is not clamped, while the library also offers
      // EXPONENTIAL and raises any delay below ten seconds to that minimum.
      check(backoffPolicy == BackoffPolicy.LINEAR)
      backoffDelayMs = timeUnit.toMillis(backoffDelay)
    }

    fun setInputData(inputData: Data) = apply { this.inputData = inputData }

    fun addTag(tag: String) = apply { tags += tag }

    fun build() = OneTimeWorkRequest(workerClass, constraints, backoffDelayMs, inputData, tags.toSet())
  }
}

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) {
  val applicationContext: Context = appContext.applicationContext
  val inputData = params.inputData
  val runAttemptCount = params.runAttemptCount

  @Volatile
  var isStopped = false
    internal set

  abstract suspend fun doWork(): Result

  class Result private constructor(internal val next: WorkInfo.State) {
    /**
     * Only success and retry exist here; the library's Result also has failure().
     */
    companion object {
      fun success() = Result(WorkInfo.State.SUCCEEDED)

      fun retry() = Result(WorkInfo.State.ENQUEUED)
    }
  }
}

class WorkInfo(val state: State) {
  enum class State(internal val isFinished: Boolean) {
    ENQUEUED(false), RUNNING(false), BLOCKED(false), SUCCEEDED(true), FAILED(true), CANCELLED(true)
  }
}

class Operation(val result: Future<Unit>)

class WorkManager private constructor(private val context: Context) {
  private class Work(val name: String, val request: OneTimeWorkRequest) {
    var state = WorkInfo.State.ENQUEUED
    var runAttemptCount = 0
    var notBeforeMs = 0L
    var worker: CoroutineWorker? = null
  }

  /**
   * Works live only in memory and vanish with the process, whereas the library keeps them in a
   * database across restarts.
   */
  private val works = mutableListOf<Work>()
  private val runner = Executors.newCachedThreadPool { Thread(it, "WorkManager-worker").apply { isDaemon = true } }
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager-scheduler").apply { isDaemon = true } }
    .scheduleWithFixedDelay({ startReadyWork() }, 0, 50, TimeUnit.MILLISECONDS)

  /** KEEP: an unfinished work of the same name stays and the new request is dropped. */
  fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest): Operation = synchronized(this) {
    check(existingWorkPolicy == ExistingWorkPolicy.KEEP)
    if (works.none { it.name == uniqueWorkName && !it.state.isFinished }) {
      works.removeAll { it.name == uniqueWorkName }
      works += Work(uniqueWorkName, request)
    }
    recorded()
  }

  fun getWorkInfosForUniqueWork(uniqueWorkName: String): Future<List<WorkInfo>> = infos { it.name == uniqueWorkName }

  fun getWorkInfosByTag(tag: String): Future<List<WorkInfo>> = infos { tag in it.request.tags }

  fun cancelUniqueWork(uniqueWorkName: String): Operation = cancel { it.name == uniqueWorkName }

  fun cancelAllWorkByTag(tag: String): Operation = cancel { tag in it.request.tags }

  /** Blocks until no work is running, or waiting with its network constraint met. */
  fun awaitIdle() {
    while (synchronized(this) { works.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED && networkFits(it) } }) {
      Thread.sleep(20)
    }
  }

  private fun infos(match: (Work) -> Boolean): Future<List<WorkInfo>> = synchronized(this) {
    CompletableFuture.completedFuture(works.filter(match).map { WorkInfo(it.state) })
  }

  private fun cancel(match: (Work) -> Boolean): Operation = synchronized(this) {
    works.filter { match(it) && !it.state.isFinished }.forEach { work ->
      work.state = WorkInfo.State.CANCELLED
      // Cancelling only raises isStopped and lets doWork run on, whereas the library also cancels
      // the CoroutineWorker's coroutine.
      work.worker?.isStopped = true
    }
    recorded()
  }

  private fun recorded() = Operation(CompletableFuture.completedFuture(Unit))

  private fun networkFits(work: Work): Boolean {
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val connected = connectivity.activeNetworkInfo?.isConnected == true
    return when (work.request.constraints.requiredNetworkType) {
      NetworkType.NOT_REQUIRED -> true
      NetworkType.CONNECTED -> connected
      NetworkType.UNMETERED -> connected && !connectivity.isActiveNetworkMetered
    }
  }

  private fun startReadyWork() = synchronized(this) {
    val now = System.currentTimeMillis()
    works.filter { it.state == WorkInfo.State.ENQUEUED && it.notBeforeMs <= now && networkFits(it) }.forEach { work ->
      val worker = work.request.workerClass
        .getConstructor(Context::class.java, WorkerParameters::class.java)
        .newInstance(context, WorkerParameters(work.request.inputData, work.runAttemptCount))
      work.state = WorkInfo.State.RUNNING
      work.worker = worker
      runner.execute { run(work, worker) }
    }
  }

  private fun run(work: Work, worker: CoroutineWorker) {
    val next = try {
      runBlocking { worker.doWork() }.next
    } catch (_: Exception) {
      WorkInfo.State.FAILED
    }
    synchronized(this) {
      // A work cancelled while it ran stays cancelled, whatever its worker returned.
      if (work.state != WorkInfo.State.RUNNING) return
      work.worker = null
      work.state = next
      if (next == WorkInfo.State.ENQUEUED) {
        work.runAttemptCount += 1
        work.notBeforeMs = System.currentTimeMillis() + work.request.backoffDelayMs * work.runAttemptCount
      }
    }
  }

  companion object {
    private var instance: WorkManager? = null

    /** One manager per application; a new application (a new test) stops the old one's scheduler. */
    @Synchronized
    fun getInstance(context: Context): WorkManager {
      val application = context.applicationContext
      instance?.takeIf { it.context === application }?.let { return it }
      // The singleton is replaced when the application changes, unlike the library, whose instance
      // is made once per process.
      instance?.scheduler?.cancel(false)
      return WorkManager(application).also { instance = it }
    }
  }
}
