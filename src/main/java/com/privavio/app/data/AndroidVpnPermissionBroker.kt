/*
 * Holds one shared coordinator for VPN permission Intents, so a suspended request and the UI that
 * completes it by id see the same pending state.
 */
package com.privavio.app.data

import android.content.Intent
import kotlinx.coroutines.flow.StateFlow

object AndroidVpnPermissionBroker {
    private val coordinator = PermissionRequestCoordinator<Intent>()
    val pending: StateFlow<PendingPermissionRequest<Intent>?> = coordinator.pending

    suspend fun request(intent: Intent): Boolean = coordinator.request(intent)

    fun complete(id: Long, granted: Boolean): Boolean = coordinator.complete(id, granted)
}
