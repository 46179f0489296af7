package com.ralleren.tvtdeviceapi.core.flow

import com.ralleren.tvtdeviceapi.core.threading.AppDispatcher
import com.ralleren.tvtdeviceapi.core.threading.ThreadType
import com.ralleren.tvtdeviceapi.core.type.Timespan
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Mini-clone de RxJava fluent, mais 100% async/await avec coroutines.
 * - Thread par défaut : IO (calculs)
 * - Observateurs par défaut : Main (UI)
 *
 * Exemple :
 *   RxFlow.just("Hello")
 *     .map { it.length }
 *     .workOnThread(ThreadType.IO)
 *     .subscribe { length -> println("Result: $length") }
 */
class RxFlow<T>(private val source: suspend () -> T) {

  private var workContext: CoroutineContext = AppDispatcher.IO
  private var listenContext: CoroutineContext = AppDispatcher.MAIN
  private var timeoutMs: Long? = null
  private var parentJob: Job? = null

  // ===== Fluent config =====

  /**
   * Sucre syntaxique pour définir le thread de travail
   * @param threadType Type de thread
   * @param name Nom optionnel du thread (pour IO uniquement)
   */
  @JvmOverloads
  fun workOnThread(threadType: ThreadType, name: String? = null): RxFlow<T> {
    val dispatcher = AppDispatcher.getDispatcherFor(threadType)
    // The name is attached only for IO; for other thread types it is ignored.
    workContext = if (name != null && threadType == ThreadType.IO) {
      dispatcher + CoroutineName(name)
    } else {
      dispatcher
    }
    return this
  }

  /**
   * Sucre syntaxique pour définir le thread d'écoute
   * @param threadType Type de thread
   * @param name Nom optionnel du thread (pour IO uniquement)
   */
  @JvmOverloads
  fun listenOnThread(threadType: ThreadType, name: String? = null): RxFlow<T> {
    val dispatcher = AppDispatcher.getDispatcherFor(threadType)
    listenContext = if (name != null && threadType == ThreadType.IO) {
      dispatcher + CoroutineName(name)
    } else {
      dispatcher
    }
    return this
  }

  /**
   * Ajoute un timeout à l'exécution.
   * Si l'opération dépasse le timeout, une TimeoutCancellationException sera levée.
   *
   * @param timeout Durée du timeout
   */
  fun timeout(timeout: Timespan): RxFlow<T> {
    this.timeoutMs = timeout.toMillis()
    return this
  }

  // ===== Opérations fluent =====

  fun <R> map(mapper: (T) -> R): RxFlow<R> {
    val next = RxFlow<R> {
      val v = internalExecute()
      mapper(v)
    }
    // The new stage starts with the same settings. Calling workOnThread or timeout on it
    // afterwards changes only the mapper's stage. The upstream keeps its own copy.
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  fun <R> flatMap(transformer: (T) -> RxFlow<R>): RxFlow<R> {
    val next = RxFlow<R> {
      val v = internalExecute()
      val newFlow = transformer(v)
      // This overwrites any thread or timeout set on the flow the transformer returns, so the
      // inner flow always runs with this flow's settings.
      newFlow.workContext = workContext
      newFlow.listenContext = listenContext
      newFlow.timeoutMs = timeoutMs
      newFlow.internalExecute()
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  fun delay(delay: Timespan): RxFlow<T> {
    val next = RxFlow<T> {
      val v = internalExecute()
      kotlinx.coroutines.delay(delay.toMillis())
      v
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  @JvmOverloads
  fun retryUntil(
      predicate: (T) -> Boolean,
      delay: Timespan? = null,
      timeout: Timespan? = null
  ): RxFlow<T> {
    val next = RxFlow<T> {
      val start = System.currentTimeMillis()
      val maxTime = timeout?.toMillis()
      val interval = delay?.toMillis() ?: 0L
      var result = internalExecute()

      while (!predicate(result)) {
        // The time limit is checked only after a failed predicate, so the total time can overrun
        // by one execution. When the limit is reached, the last result is returned even though the
        // predicate is false.
        if (maxTime != null && System.currentTimeMillis() - start > maxTime) break
        // With no delay the interval is 0, so without a timeout this retries back to back until
        // the predicate holds.
        kotlinx.coroutines.delay(interval)
        result = internalExecute()
      }
      result
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  fun retryOnceError(
      exceptionClass: Class<out Throwable>,
  ): RxFlow<T> {
    val next = RxFlow<T> {
      try {
        internalExecute()
      } catch (e: Throwable) {
        if (exceptionClass.isInstance(e)) {
          // Only one retry is made. An exception from this second attempt propagates unchanged.
          internalExecute()
        } else {
          throw e
        }
      }
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  fun repeatForever(delay: Timespan): RxFlow<Unit> {
    val next = RxFlow<Unit> {
      // This never completes normally. Only cancellation or an exception ends it, so direct() on
      // this flow does not return.
      while (true) {
        internalExecute()
        kotlinx.coroutines.delay(delay.toMillis())
      }
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  fun tap(observer: RxConsumer<T>): RxFlow<T> {
    val next = RxFlow<T> {
      val v = internalExecute()
      // The observer runs on the stage's work context, not the listen context.
      observer.accept(v)
      v
    }
    next.workContext = workContext
    next.listenContext = listenContext
    next.timeoutMs = timeoutMs
    return next
  }

  // ===== Subscribe =====

  /**
   * Lance subscription avec callback de succès uniquement.
   * Les erreurs autres que CancellationException sont relancées (CancellationException est ignorée).
   *
   * Par défaut, le callback s'exécute sur le MAIN thread (UI).
   *
   * @return Disposable pour annuler l'opération
   */
  fun subscribe(onSuccess: (T) -> Unit): Disposable {
    return subscribe(onSuccess, { error ->
      // CancellationException ignorée silencieusement
      if (error !is CancellationException) {
        // This is rethrown inside the launched coroutine, not to the caller of subscribe.
        throw error
      }
    })
  }

  /**
   * Lance subscription avec callbacks de succès et d'erreur.
   * Par défaut, les callbacks s'exécutent sur le MAIN thread (UI).
   *
   * @return Disposable pour annuler l'opération
   */

  fun subscribe(
    onSuccess: (T) -> Unit,
    onError: (Throwable) -> Unit
  ): Disposable {
    val job = SupervisorJob()
    val scope = CoroutineScope(listenContext + job)

    scope.launch {
      try {
        val result = internalExecute()
        // An exception thrown by onSuccess is caught below and passed to onError.
        onSuccess(result)
      } catch (e: Throwable) {
        onError(e)
      }
    }

    // Only the latest subscription is kept here, so cancel() reaches only that one.
    parentJob = job
    return JobDisposable(job)
  }

  /**
   * Lance subscription avec callbacks de succès et d'erreur (interfaces OnSuccess / OnError).
   * Par défaut, les callbacks s'exécutent sur le MAIN thread (UI).
   *
   * @return Disposable pour annuler l'opération
   */
  @JvmOverloads
  fun subscribe(
    onSuccess: OnSuccess<T>,
    onError: OnError = object : OnError { override fun accept(error: Throwable) {
      // CancellationException ignorée silencieusement
      if (error !is CancellationException) {
        throw error
      }
    } }
  ): Disposable {
    return subscribe(
      onSuccess = { value -> onSuccess.accept(value) },
      onError = { error -> onError.accept(error) }
    )
  }

  /**
   * Lance l'exécution de l'opération de manière bloquante.
   *
   * ATTENTION : Cette méthode bloque le thread appelant jusqu'à la fin de l'exécution.
   * Ne pas utiliser si le Flow contient des opérations infinies (Loop).
   *
   * Contrairement à subscribe() qui est asynchrone, direct() bloque et retourne le résultat.
   *
   * @return Le résultat de l'opération
   */
  fun direct(): T {
    val result = java.util.concurrent.atomic.AtomicReference<T>()
    val error = java.util.concurrent.atomic.AtomicReference<Throwable>()
    val latch = java.util.concurrent.CountDownLatch(1)

    val timeout = timeoutMs
    val job = SupervisorJob()

    CoroutineScope(workContext + job).launch {
      try {
        // source() is called directly here rather than through internalExecute, so the timeout
        // applies once and the work runs on workContext.
        val res = if (timeout != null) {
          withTimeout(timeout) {
            source()
          }
        } else {
          source()
        }
        result.set(res)
      } catch (e: Throwable) {
        // This catches every throwable, including a TimeoutCancellationException, so direct()
        // rethrows a timeout to the caller.
        error.set(e)
      } finally {
        latch.countDown()
      }
    }

    // A SupervisorJob stays active until it is cancelled, which is why it is cancelled once the
    // latch opens.
    parentJob = job
    latch.await() // Blocage jusqu'à la fin de l'exécution

    // Nettoie le job dès qu'on a le résultat
    job.cancel()

    // Si une erreur est survenue, la propager
    error.get()?.let { throw it }
    return result.get()
  }

  /**
   * Annule toutes les opérations en cours démarrées par subscribe().
   *
   * @deprecated Utilisez le Disposable retourné par subscribe() pour annuler les opérations.
   */
  @Deprecated(
    message = "Utilisez le Disposable retourné par subscribe() pour annuler les opérations",
    replaceWith = ReplaceWith("disposable.dispose()")
  )
  fun cancel() {
    parentJob?.cancel()
  }


  // ===== Helpers internes =====

  internal suspend fun internalExecute(): T {
    val timeout = timeoutMs
    // Each stage applies its own timeout around its whole upstream, and chained stages nest these
    // bounds. For example, with 1000 ms set before map, the map stage waits up to 1000 ms, and the
    // upstream inside it waits up to another 1000 ms.
    return if (timeout != null) {
      withTimeout(timeout) {
        withContext(workContext) {
          source()
        }
      }
    } else {
      withContext(workContext) {
        source()
      }
    }
  }

  // ===== Factories =====
  companion object {
    @JvmStatic
    fun <T> just(value: T): RxFlow<T> = RxFlow { value }

    @JvmStatic
    fun <T> timer(value: T, delayMs: Long): RxFlow<T> = RxFlow {
      kotlinx.coroutines.delay(delayMs)
      value
    }

    /**
     * Crée un RxFlow qui attend un délai et exécute une action.
     * L'action s'exécute sur le thread de travail (IO par défaut).
     */
    @JvmStatic
    fun delayed(delayMs: Long, action: () -> Unit): RxFlow<Unit> = RxFlow {
      kotlinx.coroutines.delay(delayMs)
      action()
    }
  }
}
