/*
 * Raw byte ledger storage: read may return null or throw IOException.
 */
package com.privavio.app.data.transport

import java.io.IOException

internal interface ReplayLedgerStore {
    @Throws(IOException::class)
    fun read(): ByteArray?

    fun write(bytes: ByteArray): Boolean
}
