/*
 * Closeable holder of a numeric TUN file descriptor, with a separate detach operation.
 */
package com.privavio.app.data.transport

internal interface DuplicatedTunFd : AutoCloseable {
    val fd: Int
    fun detach()
}
