/*
 * Drives the native Xray core through a versioned JSON request and response bridge. The start,
 * stop and isRunning methods each hold one mutex, so they never overlap. Start and stop send a
 * command and then poll the native running flag every statePollMillis until it matches, giving up
 * after operationTimeoutMillis. Native failures surface as XrayRuntimeException with a fixed
 * message, and the original cause is dropped.
 */
package com.privavio.app.data.xray

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

class TypedXrayRuntime(
    private val bridge: XrayNativeBridge,
    private val statePollMillis: Long = 25,
    private val operationTimeoutMillis: Long = 5_000,
) : XrayRuntime {
    init {
        require(statePollMillis > 0)
        require(operationTimeoutMillis > 0)
    }

    private val operation = Mutex()
    @Volatile internal var isStarted = false
        private set

    fun registerDialerController(controller: XrayDialerController) {
        runCatching { bridge.registerDialerController(controller) }
            .getOrElse { throw XrayRuntimeException("Xray dialer registration failed") }
    }

    override suspend fun start(configJson: String): Unit = operation.withLock {
        // Both the local flag and the native state are checked, so a core that already reports
        // running blocks this start even when isStarted is false.
        if (isStarted || nativeRunningRedacted()) throw XrayRuntimeException("Xray native start failed")
        invokeRedacted(
            method = "runXrayFromJson",
            payload = JSONObject().put("configJSON", configJson),
            failureMessage = "Xray native start failed",
        )
        // A state query that throws is caught here too and reported as a confirmation timeout, and
        // isStarted stays false.
        runCatching {
            withTimeout(operationTimeoutMillis) {
                // With the defaults this is at most about 200 queries, 25 ms apart, within 5000
                // ms.
                while (!nativeRunningRedacted()) delay(statePollMillis)
            }
        }.getOrElse {
            isStarted = false
            throw XrayRuntimeException("Xray native start confirmation timed out")
        }
        isStarted = true
    }

    override suspend fun stop(): Boolean = operation.withLock {
        // Any failure, including the stop command or the wait timing out, yields false and leaves
        // isStarted unchanged.
        runCatching {
            invokeRedacted("stopXray", payload = null, failureMessage = "Xray native stop failed")
            withTimeout(operationTimeoutMillis) {
                while (nativeRunningRedacted()) delay(statePollMillis)
            }
            isStarted = false
            true
        }.getOrDefault(false)
    }

    /**
     * Reports the native state rather than isStarted, and throws XrayRuntimeException if the query
     * fails.
     */
    override suspend fun isRunning(): Boolean = operation.withLock { nativeRunningRedacted() }

    private fun nativeRunningRedacted(): Boolean =
        invokeRedacted("getXrayState", payload = null, failureMessage = "Xray native state failed")
            .getBoolean("running")

    private fun invokeRedacted(
        method: String,
        payload: JSONObject?,
        failureMessage: String,
    ): JSONObject = runCatching {
        val request = JSONObject()
            .put("apiVersion", 1)
            .put("method", method)
            .apply { if (payload != null) put("payload", payload) }
            .toString()
        // Invalid JSON, a missing success key or a false success value all end as
        // XrayRuntimeException.
        val response = JSONObject(bridge.invoke(request))
        if (!response.getBoolean("success")) {
            throw IllegalStateException()
        }
        // A missing data object becomes an empty one, so a state query on it fails at
        // getBoolean("running").
        response.optJSONObject("data") ?: JSONObject()
    }.getOrElse { throw XrayRuntimeException(failureMessage) }
}
