/*
 * Handle to a tun: integer descriptor, open flag, suspending close.
 */
package com.privavio.app.data.transport

interface SharedTun {
    val fileDescriptor: Int
    val isOpen: Boolean

    suspend fun close()
}
