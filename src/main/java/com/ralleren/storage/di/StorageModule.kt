/*
 * Koin module that wires the storage layer. StoragePaths and StorageMigrator are singletons, and
 * the migrator receives that same StoragePaths instance. AccessStrategy is a factory, so a new
 * strategy is chosen by SDK level each time one is resolved. The single StorageService picks its
 * implementation from the same SDK check, and only the scoped variant on API 30 (R) and above is
 * given the migrator.
 */
package com.ralleren.storage.di

import android.os.Build
import com.ralleren.storage.api.StoragePaths
import com.ralleren.storage.api.StorageService
import com.ralleren.storage.impl.StorageMigrator
import com.ralleren.storage.impl.StorageServiceLegacy
import com.ralleren.storage.impl.StorageServiceScoped
import com.ralleren.storage.impl.strategy.AccessStrategy
import com.ralleren.storage.impl.strategy.DeviceOwnerAccessStrategy
import com.ralleren.storage.impl.strategy.LegacyAccessStrategy
import com.ralleren.storage.impl.strategy.RootAccessStrategy
import com.ralleren.storage.impl.strategy.ScopedAccessStrategy
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val storageModule = module {

    /* ---------------------------
       Chemins centralisés
       --------------------------- */
    single { StoragePaths() }

    /* ---------------------------
       Migration helper.
       --------------------------- */
    single { StorageMigrator(androidContext(), get()) }

    /* ---------------------------
       AccessStrategy.
        --------------------------- */
    factory<AccessStrategy> {
        // La stratégie choisie dépend de la version et du contexte.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The branches are tested in order, so a device that is both device owner and rooted
            // gets DeviceOwnerAccessStrategy, and ScopedAccessStrategy is used only when neither
            // check passes.
            when {
                isDeviceOwner() -> DeviceOwnerAccessStrategy()

                hasRootAccess() -> RootAccessStrategy()

                // Fallback : stratégie scoped
                else -> ScopedAccessStrategy()
            }
        } else {
            // Versions pré-R : LegacyAccessStrategy
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                LegacyAccessStrategy()
            } else {
                LegacyAccessStrategy()
            }
        }
    }

    /* ---------------------------
       StorageService
       --------------------------- */
    single<StorageService> {
        // Koin runs this block once and caches the result, so the context, paths and strategy
        // resolved here are fixed for the life of the service.
        val ctx = androidContext()
        val paths = get<StoragePaths>()
        // The factory builds a new strategy for this call, but because the service is a single,
        // only one strategy instance is ever handed to it.
        val access = get<AccessStrategy>()

        // Si scoped, injecte StorageMigrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This uses the same SDK_INT >= R test as the strategy factory, so the scoped service
            // is always paired with one of the R-and-above strategies and gets the shared migrator
            // singleton.
            StorageServiceScoped(ctx, paths, access, get<StorageMigrator>())
        } else {
            // Below R the service gets no migrator, and the resolved strategy is always a
            // LegacyAccessStrategy.
            StorageServiceLegacy(ctx, paths, access)
        }
    }
}


private fun isDeviceOwner(): Boolean {
    return false
}

private fun hasRootAccess(): Boolean {
    return false
}
