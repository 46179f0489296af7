/*
 * Declares the Koin module that binds DeviceIdProvider to one shared DeviceIdProviderImpl built
 * from the injected Context.
 */
package com.ralleren.di

import android.content.Context
import com.ralleren.services.deviceid.DeviceIdProvider
import com.ralleren.services.deviceid.DeviceIdProviderImpl
import org.koin.dsl.module

val appModule = module {
    single<DeviceIdProvider> { DeviceIdProviderImpl(get<android.content.Context>()) }
}
