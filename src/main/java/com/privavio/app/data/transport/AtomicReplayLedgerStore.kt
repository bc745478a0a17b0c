/*
 * Persists the replay ledger through AtomicFile in the no-backup directory, so a write either
 * replaces the file whole or leaves the old contents.
 */
package com.privavio.app.data.transport

import android.content.Context
import android.util.AtomicFile
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal class AtomicReplayLedgerStore(context: Context) : ReplayLedgerStore {
    private val file = AtomicFile(context.noBackupFilesDir.resolve("transport-profile-replay-v1.json"))

    @Throws(IOException::class)
    override fun read(): ByteArray? = try { file.readFully() } catch (_: FileNotFoundException) { null }

    override fun write(bytes: ByteArray): Boolean {
        var output: FileOutputStream? = null
        return try {
            output = file.startWrite()
            output.write(bytes)
            output.flush()
            // Syncing before finishWrite makes the bytes reach storage before the new file
            // replaces the old one. On any failure, failWrite discards the partial file.
            output.fd.sync()
            file.finishWrite(output)
            true
        } catch (_: Throwable) {
            output?.let(file::failWrite)
            false
        }
    }
}
