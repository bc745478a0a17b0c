/*
 * Abstracts a string store that is read one key at a time and written as a batch of changes, with
 * the commit reporting a Boolean result.
 */
package com.privavio.app.data.net

interface CredentialStorage {
    fun read(key: String): String?
    fun commit(changes: Map<String, String?>): Boolean
}
