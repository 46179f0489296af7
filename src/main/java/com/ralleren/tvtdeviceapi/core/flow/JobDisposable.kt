package com.ralleren.tvtdeviceapi.core.flow

import kotlinx.coroutines.Job

/**
 * Adapter that wraps a Kotlin Job to implement the Disposable interface.
 */
class JobDisposable(private val job: Job) : Disposable {
    /**
     * A completed job also counts as disposed, so dispose then does nothing.
     */
    override val isDisposed: Boolean
        get() = job.isCancelled || job.isCompleted

    override fun dispose() {
        if (!isDisposed) {
            job.cancel()
        }
    }
}
