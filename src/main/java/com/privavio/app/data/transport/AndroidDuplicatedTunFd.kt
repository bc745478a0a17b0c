/*
 * Wraps a duplicate of an existing tun descriptor number in a ParcelFileDescriptor and tracks who
 * owns it. After detach, the wrapper no longer owns the descriptor: fd reports -1 and close does
 * nothing.
 */
package com.privavio.app.data.transport

import android.os.ParcelFileDescriptor
import java.io.IOException

internal class AndroidDuplicatedTunFd private constructor(
    private val descriptor: ParcelFileDescriptor,
) : DuplicatedTunFd {
    override val fd: Int
        get() = if (detached) -1 else descriptor.fd
    private var detached = false

    override fun detach() {
        // A second detach fails with IllegalStateException.
        check(!detached)
        descriptor.detachFd()
        detached = true
    }

    @Throws(IOException::class)
    override fun close() {
        if (!detached) descriptor.close()
    }

    companion object : TunFdDuplicator {
        @Throws(IOException::class)
        override fun duplicate(originalFd: Int): AndroidDuplicatedTunFd {
            // Descriptor numbers below 3 are rejected with IllegalArgumentException.
            require(originalFd >= 3)
            return AndroidDuplicatedTunFd(ParcelFileDescriptor.fromFd(originalFd))
        }
    }
}
