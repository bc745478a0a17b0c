package com.privavio.app.data.net

/**
 * Credentials left by an older store: read once for migration, then cleared. clear() reports
 * whether the clearing was committed.
 */
interface LegacyCredentialSource {
    fun readSnapshot(): CredentialSnapshot
    fun clear(): Boolean
}
