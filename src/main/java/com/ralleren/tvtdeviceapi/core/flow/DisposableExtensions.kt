package com.ralleren.tvtdeviceapi.core.flow

/**
 * Extension functions for disposable management.
 */

/**
 * Adds this disposable to the composite.
 * Returns this disposable for chaining.
 */
fun <T : Disposable> T.addTo(compositeDisposable: CompositeDisposable): T {
    // The result of add is ignored. If the composite is already disposed, this comes back disposed
    // but is still returned.
    compositeDisposable.add(this)
    return this
}

/**
 * Creates a CompositeDisposable from multiple disposables.
 */
fun compositeDisposableOf(vararg disposables: Disposable): CompositeDisposable {
    return CompositeDisposable().apply {
        // Arguments that are already disposed are skipped.
        disposables.forEach { add(it) }
    }
}
