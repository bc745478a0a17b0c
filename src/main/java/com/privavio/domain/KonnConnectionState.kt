/*
 * Enumerates five connection states, adding Reconnecting and Error to the basic three.
 */
package com.privavio.domain

enum class KonnConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
    Error,
}
