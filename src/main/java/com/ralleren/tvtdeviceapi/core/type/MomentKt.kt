/*
 * String shortcuts to Moment.parse and parseOrNull, exposed to Java as the MomentKt class.
 */
@file:JvmName("MomentKt")

package com.ralleren.tvtdeviceapi.core.type

import java.text.ParseException

@Throws(ParseException::class)
fun String.toMoment(): Moment =
    Moment.parse(this)

fun String.toMomentOrNull(): Moment? =
    Moment.parseOrNull(this)
