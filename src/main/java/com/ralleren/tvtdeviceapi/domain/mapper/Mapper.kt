/*
 * Declares a one-method conversion from a value of type F into T.
 */
package com.ralleren.tvtdeviceapi.domain.mapper

interface Mapper <F, T>{
    fun map(from: F): T
}
