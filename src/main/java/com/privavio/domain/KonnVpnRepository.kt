/*
 * Exposes the home state as a StateFlow alongside suspending connection commands and server
 * controls.
 */
package com.privavio.domain

import kotlinx.coroutines.flow.StateFlow

interface KonnVpnRepository {
    val state: StateFlow<KonnHomeState>

    suspend fun connect()

    suspend fun disconnect()

    suspend fun cancel()

    suspend fun retry()

    /**
     * The default bodies do nothing, so implementations may leave these three members out.
     */
    fun refreshAccessState() {}

    fun setSmartRoute(
        enabled: Boolean,
    )

    suspend fun refreshServerCatalog() {}

    fun selectServer(
        serverId: String?,
    ) = Unit
}
