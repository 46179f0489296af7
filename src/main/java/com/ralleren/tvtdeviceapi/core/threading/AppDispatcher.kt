/*
 * Maps each ThreadType to one of the shared kotlinx coroutine dispatchers held as singletons here.
 * DEFAULT is exposed but no ThreadType maps to it.
 */
package com.ralleren.tvtdeviceapi.core.threading

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatcher {
    // global dispatchers instances
    val IO: CoroutineDispatcher = Dispatchers.IO
    val MAIN: CoroutineDispatcher = Dispatchers.Main
    val DEFAULT: CoroutineDispatcher = Dispatchers.Default
    val UNCONFINED: CoroutineDispatcher = Dispatchers.Unconfined

    // Returns the CoroutineDispatcher corresponding to the desired thread.
    fun getDispatcherFor(threadType: ThreadType): CoroutineDispatcher {
        return when (threadType) {
            ThreadType.IO -> IO
            ThreadType.MAIN -> MAIN
            // CURRENT maps to Unconfined, which starts the coroutine in the calling thread without
            // switching.
            ThreadType.CURRENT -> UNCONFINED
        }
    }
}
