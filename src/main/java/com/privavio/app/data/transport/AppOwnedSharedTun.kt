/*
 * Wraps a tun ParcelFileDescriptor with one-shot close: after close, fileDescriptor reports -1 and
 * isOpen is false.
 */
package com.privavio.app.data.transport

import android.os.ParcelFileDescriptor

internal class AppOwnedSharedTun(private val descriptor: ParcelFileDescriptor) : SharedTun {
    @Volatile private var open = true
    override val fileDescriptor: Int get() = if (open) descriptor.fd else -1
    override val isOpen: Boolean get() = open && descriptor.fd >= 0
    override suspend fun close() { if (open) { open = false; descriptor.close() } }
}
