/*
 * Lifecycle contract for the Xray core: start it with a config, stop it with a success flag, and
 * ask whether it runs.
 */
package com.privavio.app.data.xray

interface XrayRuntime {
    suspend fun start(configJson: String)
    suspend fun stop(): Boolean
    suspend fun isRunning(): Boolean
}
