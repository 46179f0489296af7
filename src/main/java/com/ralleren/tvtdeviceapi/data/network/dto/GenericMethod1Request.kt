package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Body of genericMethod1; ApiBridge fills it by name, and the fields it leaves out keep their null
 * or zero default.
 */
@Serializable
data class GenericMethod1Request(
    val com: Int,
    val strCom: String,
    val strSession: String,
    val strSql: String,
    val strSql1: String,
    val strSql2: String? = null,
    val nullableStr1: String? = null,
    val nullableStr2: String? = null,
    val nullableStr3: String? = null,
    val nullableInt4: Int? = null,
    val nullableInt5: Int? = null,
    val nullableStr6: String? = null,
    val nullableInt7: Int? = null,
    val val1: Int = 0,
    val val2: Int? = null
)
