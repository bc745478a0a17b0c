/*
 * Duplicates a TUN descriptor by number, signalling failure with IOException.
 */
package com.privavio.app.data.transport

import java.io.IOException

internal interface TunFdDuplicator {
    @Throws(IOException::class)
    fun duplicate(originalFd: Int): DuplicatedTunFd
}
