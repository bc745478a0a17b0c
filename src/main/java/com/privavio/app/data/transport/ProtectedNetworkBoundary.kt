/*
 * Declares a boundary that activates on a shared TUN and can be reset.
 */
package com.privavio.app.data.transport

interface ProtectedNetworkBoundary {
    val isActive: Boolean

    suspend fun activate(tun: SharedTun): Boolean
    suspend fun reset()
}
