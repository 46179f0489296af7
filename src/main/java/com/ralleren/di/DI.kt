package com.ralleren.di

import org.koin.java.KoinJavaComponent

/**
 * Access to the Koin container for code that is not built by Koin. Koin is started once, by
 * TVSlideApplication.onCreate, with appModule and storageModule.
 */
object DI {
    /**
     * The instance that the started Koin container gives for the class; throws when Koin is not
     * started or has no definition for it.
     */
    @JvmStatic
    fun <T : Any> inject(clazz: Class<T>): T = KoinJavaComponent.get(clazz)
}
