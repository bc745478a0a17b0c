/*
 * Connect result: connected over one transport, or blocked for one reason.
 */
package com.privavio.app.data.transport

enum class SharedTunConnectState {
    ConnectedAwg,
    ConnectedReality,
    BlockedNoTransport,
    BlockedSecurity,
    BlockedUnknown,
    BlockedCleanupRequired,
}
