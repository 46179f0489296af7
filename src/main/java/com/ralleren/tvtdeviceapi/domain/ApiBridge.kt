/*
 * Turns an argument array into a call to one of several network services and returns that
 * service's answer as a TVToolsResponse. dispatch reads the method id from args[2] and hands the
 * whole array to one handler. Each handler checks the array length, parses integer arguments with
 * toInt, builds the service call, and passes the result through a mapper and then direct(). Every
 * failure ends in null: a short array, an unknown id, an unparseable required number, or any
 * exception a handler throws. Company and device IDs come from Preferences for some calls and from
 * the arguments for others.
 */
package com.ralleren.tvtdeviceapi.domain

import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVToolsResponse
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import com.ralleren.tvtdeviceapi.data.network.dto.GenericMethod1Request
import com.ralleren.tvtdeviceapi.data.network.dto.SendState3RequestDto
import com.ralleren.tvtdeviceapi.data.network.service.CommandService
import com.ralleren.tvtdeviceapi.data.network.service.DeviceService
import com.ralleren.tvtdeviceapi.data.network.service.MethodService
import com.ralleren.tvtdeviceapi.data.network.service.SessionService
import com.ralleren.tvtdeviceapi.data.network.service.StateService
import com.ralleren.tvtdeviceapi.domain.mapper.ResponseToTVToolsResponse
import com.ralleren.tvtdeviceapi.domain.mapper.SendCommand1ResponseToTVToolsResponse
import com.ralleren.tvtdeviceapi.domain.mapper.SimpleResponseDtoToTVToolsResponse
import com.ralleren.tvtdeviceapi.domain.mapper.StandardResponseDtoToTVToolsResponse
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences

import kotlin.jvm.JvmStatic

@Suppress("unused")
object ApiBridge {

    /**
     * Each id must match args[2] exactly, including case, so "Ping1" and "ping1" are different and
     * only the first is handled.
     */
    private enum class METHOD(val id: String) {
        PING_1("Ping1"),
        FIND_DEVICE("findDevice"),
        FIND_ANDROID("findAndroid"),
        SEND_STATE_1("sendState1"),
        SEND_STATE_2("sendState2"),
        SEND_STATE_3("sendState3"),
        STOP_SESSION_1("StopSession1"),
        SEND_COMMAND_1("sendCommand1"),
        GET_IPTV_CONFIG("getIPTVConfig"),
        GENERIC_METHOD("genericMethod"),
        SEND_COMMAND_PPC_DEBUT_1("sendCommandPPCDebut1"),
        START_ADMIN_SESSION("StartAdminSession"),
        GENERIC_METHOD_1("genericMethod1")
    }

    private val logger: Logger = LoggerFactory.getLogger(ApiBridge::class.java)

    @JvmStatic
    fun dispatch(args: Array<String>): TVToolsResponse? {

        // This check only guarantees that the method id exists. Each handler checks the length it
        // needs for its own parameters.
        if (args.size < 3) {
            logger.error("Not enough arguments provided. Expected at least 3, got ${args.size}.")
            return null
        }

        // The catch also covers handlers with no length check (stopSession1, sendCommand1,
        // genericMethod). There, reading past the end of the array throws, and the caller receives
        // null instead of an exception.
        return try {
            when (args[2]) {
                METHOD.PING_1.id -> handlePing1()
                METHOD.FIND_DEVICE.id -> handleFindDevice(args)
                METHOD.FIND_ANDROID.id -> handleFindAndroid(args)
                METHOD.SEND_STATE_1.id -> handleSendState1()
                METHOD.SEND_STATE_2.id -> handleSendState2()
                METHOD.SEND_STATE_3.id -> handleSendState3(args)
                METHOD.STOP_SESSION_1.id -> handleStopSession1(args)
                METHOD.SEND_COMMAND_1.id -> handleSendCommand1(args)
                METHOD.GET_IPTV_CONFIG.id -> handleGetIPTVConfig(args)
                METHOD.GENERIC_METHOD.id -> handleGenericMethod(args)
                METHOD.SEND_COMMAND_PPC_DEBUT_1.id -> handleSendCommandPPCDebut1(args)
                METHOD.START_ADMIN_SESSION.id -> handleStartAdminSession(args)
                METHOD.GENERIC_METHOD_1.id -> handleGenericMethod1(args)
                else -> null
            }
        } catch (e: Exception) {
            logger.error("An error occured", e)
            null
        }
    }

    /**
     * Answers locally, with no network call. The error is an empty string and the result is the
     * company name.
     */
    private fun handlePing1(): TVToolsResponse? {

        val response = TVToolsResponse()
        response.error = ""
        response.result = TVPrefs.companyName

        return response
    }

    private fun handleFindDevice(args: Array<String>): TVToolsResponse? {

        if (args.size < 8) {
            logger.error("Not enough arguments for findDevice")
            return null
        }

        // Layout: 3 is type, and 4 to 6 are mac, user and password. The company ID is not an
        // argument. It is read from Preferences and is -1 when unset.
        val mac = args[4]
        val user = args[5]
        val pwd = args[6]

        // toInt is inline, so the { return null } lambda returns from handleFindDevice itself. A
        // bad type therefore stops the method before the service is called.
        return DeviceService.findDevice(
            toInt(args[3], "type") { return null },
            mac,
            user,
            pwd,
            Preferences.getInt(PreferenceKeys.COMPANY_ID, -1))
            .map(StandardResponseDtoToTVToolsResponse::map)
            .direct()
    }

    private fun handleFindAndroid(args: Array<String>): TVToolsResponse? {

        if (args.size < 5) {
            logger.error("Not enough arguments for findAndroid. Expected 5, got ${args.size}")
            return null
        }

        // args[3] is passed through as given, and args[4] must parse as the company ID.
        return DeviceService.findAndroid(
            args[3],
            toInt(args[4], "myCompanyID") { return null })
            .map(SimpleResponseDtoToTVToolsResponse::map)
            .direct()
    }

    private fun handleSendState1(): TVToolsResponse? {
        // This handler only logs a warning and returns null. No service is contacted.
        logger.warning("sendState1 should not be called. " +
                "This method is supposed to not be used in the old code.")

        return null
    }

    private fun handleSendState2(): TVToolsResponse? {
        // This handler also only logs a warning and returns null.
        logger.warning("sendState2 should not be called. " +
                "This method is supposed to not be used in the old code.")

        return null
    }

    private fun handleSendState3(args: Array<String>): TVToolsResponse? {

        if (args.size < 12) {
            logger.error("Not enough arguments for sendState3. Expected 12, got ${args.size}")
            return null
        }

        // Layout: 3 is v1, 4 is the client id, 5 is cosm, 7 is the id, 8 is the external id, 9 is
        // the value, 10 is the url and 11 is the label. Index 6 is not read.
        val stateExtId = args[8]
        val stateClientId = args[4]
        val v1 = toInt(args[3], "v1") { return null }
        val cosm = toInt(args[5], "v2") { return null }
        val companyId = Preferences.getInt(PreferenceKeys.COMPANY_ID, -1)
        val id = args[7]
        val label = args[11]
        // Unlike v1 and cosm, a bad value does not abort the call. For example, args[9] = "abc"
        // leaves value at -1, and the state is still sent.
        var value = -1
        try {
            value = args[9].toInt()
        } catch (_: NumberFormatException) { }
        val url = args[10]

        // The arguments are positional, so their order must match the SendState3RequestDto
        // constructor.
        return StateService.sendState3(
            SendState3RequestDto(stateExtId, stateClientId, id, url, label, v1, cosm, companyId, 0, value))
            .map(StandardResponseDtoToTVToolsResponse::map)
            .direct()
    }

    /**
     * The session ID comes from args[3]. If it does not parse, the method returns null.
     */
    private fun handleStopSession1(args: Array<String>): TVToolsResponse? {
        return SessionService.stopSession1(
            toInt(args[3], "sessionId") { return null })
            .map(StandardResponseDtoToTVToolsResponse::map)
            .direct()
    }

    private fun handleSendCommand1(args: Array<String>): TVToolsResponse? {

        // Layout: 3 is the PPC session, 4 is the command text, and 5 is the session ID. Both
        // numbers must parse, or the method returns null.
        val sessionIdPPC = toInt(args[3], "sessionIDPPC") { return null }
        val command = args[4]
        val sessionId = toInt(args[5], "sessionID") { return null }

        return CommandService.sendCommand1(
            sessionIdPPC,
            command,
            sessionId)
            .map(SendCommand1ResponseToTVToolsResponse::map)
            .direct()
    }

    private fun handleGetIPTVConfig(args: Array<String>): TVToolsResponse? {

        // getInt with no default can yield null, and this method relies on that to detect a
        // missing device ID. The args parameter is not used.
        val deviceId = Preferences.getInt(PreferenceKeys.DEVICE_ID)
        if (deviceId == null) {
            logger.error("Device ID is not set in preferences.")
            return null
        }

        return DeviceService.getIPTVConfig(
            deviceId)
            .map(StandardResponseDtoToTVToolsResponse::map)
            .direct()
    }

    private fun handleGenericMethod(args: Array<String>): TVToolsResponse? {

        // All three integers are parsed before the call, and the first one that fails returns
        // null. args[6] and args[7] are passed on unparsed.
        val com = toInt(args[3], "com") { return null }
        val val1 = toInt(args[4], "val1") { return null }
        val val2 = toInt(args[5], "val2") { return null }

        return MethodService.genericMethod(
            com,
            val1,
            val2,
            args[6],
            args[7])
            .map(SimpleResponseDtoToTVToolsResponse::map)
            .direct()
    }

    private fun handleSendCommandPPCDebut1(args: Array<String>): TVToolsResponse? {

        if (args.size < 6) {
            logger.error("Not enough arguments for sendCommandPPCDebut1. Expected 6, got ${args.size}")
            return null
        }

        // The single session ID is wrapped in a one-element list because the service takes a list.
        val sessionId = toInt(args[3], "sessionID") { return null }
        val command = args[4]
        val sessionPPC = toInt(args[5], "sessionPPC") { return null }

        return CommandService.sendCommandPPCDebut1(
            listOf(sessionId),
            command,
            sessionPPC)
            .map(ResponseToTVToolsResponse::map)
            .direct()
    }

    private fun handleStartAdminSession(args: Array<String>): TVToolsResponse? {

        if (args.size < 4) {
            logger.error("Not enough arguments for StartAdminSession. Expected 4, got ${args.size}")
            return null
        }

        // Unlike findDevice, this call takes the company ID from args[3] rather than from
        // Preferences.
        return SessionService.startAdminSession(
            toInt(args[3], "companyID") { return null })
            .map(ResponseToTVToolsResponse::map)
            .direct()
    }

    private fun handleGenericMethod1(args: Array<String>): TVToolsResponse? {

        if (args.size < 6) {
            logger.error("Not enough arguments for genericMethod1. Expected at least 6, got ${args.size}")
            return null
        }

        val com = toInt(args[3], "com") { return null }

        // com 43 has its own layout: 4 to 6 are the three SQL strings and 7 is a business ID.
        // Other com values are laid out by v2 further down.
        if (com == 43) {

            if (args.size < 8) {
                logger.error("Not enough arguments for genericMethod1 (com=43). Expected 8, got ${args.size}")
                return null
            }

            // An unparseable business ID falls back to 0, and the request is still sent.
            var businessId = 0
            try {
                businessId = args[7].toInt()
            } catch (_: NumberFormatException) { }

            // The named arguments it leaves out, such as val2, take the constructor's defaults.
            return MethodService.genericMethod1(
                GenericMethod1Request(
                    com = com,
                    strCom = "",
                    strSession = "",
                    strSql = args[4],
                    strSql1 = args[5],
                    strSql2 = args[6],
                    val1 = businessId
                )
            ).map(StandardResponseDtoToTVToolsResponse::map)
                .direct()
        }

        // The general path reads up to args[7] (v1 at 6, v2 at 7), so it needs at least 8 entries.
        if (args.size < 8) {
            logger.error("Not enough arguments for genericMethod1. Expected at least 8, got ${args.size}")
            return null
        }

        val strSql = args[4]
        val strSql1 = args[5]
        val val1 = toInt(args[6], "v1") { return null }
        val val2 = toInt(args[7], "v2") { return null }

        // v2 decides how many extra arguments are read. For example, with v2 = 1 and 9 entries,
        // args[8] becomes strSql2.
        val request = when (val2) {
            1 -> {

                if (args.size < 9) {
                    logger.error("Not enough arguments for genericMethod1 (v2=1). Expected 9, got ${args.size}")
                    return null
                }

                GenericMethod1Request(
                    com = com,
                    strCom = "",
                    strSession = "",
                    strSql = strSql,
                    strSql1 = strSql1,
                    strSql2 = args[8],
                    val1 = val1,
                    val2 = val2
                )
            }

            2 -> {

                if (args.size < 16) {
                    logger.error("Not enough arguments for genericMethod1 (v2=2). Expected 16, got ${args.size}")
                    return null
                }

                // Order matters here: args[10] goes to strSql2, while args[8], args[9] and
                // args[11] go to nullableStr1, nullableStr2 and nullableStr3.
                val arg8 = args[8]
                val arg9 = args[9]
                val arg10 = args[10]
                val arg11 = args[11]
                // Each of these three integers falls back to 0 when it does not parse, whereas v1
                // and v2 abort the whole call.
                var arg12 = 0
                try {
                    arg12 = args[12].toInt()
                } catch (_: NumberFormatException) { }
                var arg13 = 0
                try {
                    arg13 = args[13].toInt()
                } catch (_: NumberFormatException) { }
                val arg14 = args[14]
                var arg15 = 0
                try {
                    arg15 = args[15].toInt()
                } catch (_: NumberFormatException) { }

                GenericMethod1Request(
                    com = com,
                    strCom = "",
                    strSession = "",
                    strSql = strSql,
                    strSql1 = strSql1,
                    strSql2 = arg10,
                    nullableStr1 = arg8,
                    nullableStr2 = arg9,
                    nullableStr3 = arg11,
                    nullableInt4 = arg12,
                    nullableInt5 = arg13,
                    nullableStr6 = arg14,
                    nullableInt7 = arg15,
                    val1 = val1,
                    val2 = val2
                )
            }

            else -> {

                // Any other v2, such as 0 or 3, sends only the two SQL strings and v1/v2. Entries
                // beyond index 7 are ignored.
                GenericMethod1Request(
                    com = com,
                    strCom = "",
                    strSession = "",
                    strSql = strSql,
                    strSql1 = strSql1,
                    val1 = val1,
                    val2 = val2
                )
            }
        }

        // All three v2 branches go through the same service call and mapper.
        return MethodService.genericMethod1(request)
            .map(StandardResponseDtoToTVToolsResponse::map)
            .direct()
    }

    // Parses s; on failure logs it under the given name and runs other, which callers use to return early.
    private inline fun toInt(s: String, name: String, other: () -> Unit): Int {
        return try {
            // toInt does not trim, so " 5" fails just like "x".
            s.toInt()
        } catch (e: NumberFormatException) {
            logger.error("Error while parsing $name: $s", e)
            // Callers pass { return null }, which exits the calling handler at this point. The -1
            // below is returned only when the lambda completes normally.
            other()
            -1
        }
    }
}
