package com.ralleren.tvtdeviceapi.core.flow

/**
 * A container for a group of disposable objects.
 * Thread-safe implementation that allows adding multiple disposables
 * and disposing them all at once.
 */
class CompositeDisposable : Disposable {
    private val disposables = mutableListOf<Disposable>()
    private val lock = Any()
    private var disposed = false

    override val isDisposed: Boolean
        get() = synchronized(lock) { disposed }

    /**
     * Adds a disposable to this composite.
     * If the composite is already disposed, the disposable will be disposed immediately.
     *
     * @param disposable The disposable to add
     * @return true if added successfully, false if the disposable or the composite was already disposed
     */
    fun add(disposable: Disposable): Boolean {
        // An item that is already disposed is turned away before the lock is taken and never
        // enters the list.
        if (disposable.isDisposed) {
            return false
        }
        synchronized(lock) {
            // Reading isDisposed takes the same lock again, which JVM monitors allow. Once
            // disposed, a late addition is disposed at once instead of being kept.
            if (isDisposed) {
                disposable.dispose()
                return false
            }
            disposables.add(disposable)
            return true
        }
    }

    /**
     * Removes a disposable from this composite.
     *
     * @param disposable The disposable to remove
     * @return true if removed successfully, false if not found
     */
    fun remove(disposable: Disposable): Boolean {
        synchronized(lock) {
            return disposables.remove(disposable)
        }
    }

    /**
     * Disposes all disposables in this composite and clears the collection.
     * The disposables are disposed outside the lock.
     */
    override fun dispose() {
        // Setting the flag, taking the snapshot and clearing happen as one step. A concurrent add
        // either lands in the snapshot or sees the flag and disposes its own item.
        val toDispose = synchronized(lock) {
            disposed = true
            val snapshot = disposables.toList()
            disposables.clear()
            snapshot
        }
        // Children are disposed outside the lock, so a slow dispose does not block other threads
        // calling this composite.
        toDispose.forEach { it.dispose() }
    }

    /**
     * Returns true if this composite contains the specified disposable.
     */
    fun contains(disposable: Disposable): Boolean {
        synchronized(lock) {
            return disposables.contains(disposable)
        }
    }

    /**
     * Returns the number of disposables in this composite.
     */
    fun size(): Int = synchronized(lock) { disposables.size }

    /**
     * Returns true if this composite is empty.
     */
    val isEmpty: Boolean
        get() = synchronized(lock) { disposables.isEmpty() }

    /**
     * Returns true if this composite contains any disposables.
     */
    val isNotEmpty: Boolean
        get() = synchronized(lock) { disposables.isNotEmpty() }

    /**
     * Clears all disposables without disposing them.
     */
    fun clear() {
        // The disposed flag is left as it is, so a disposed composite stays disposed after clear.
        synchronized(lock) {
            disposables.clear()
        }
    }
}
