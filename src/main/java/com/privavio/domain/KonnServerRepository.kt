/*
 * Declares one suspending call that selects a server by its string id.
 */
package com.privavio.domain

interface KonnServerRepository {
    suspend fun selectServer(serverId: String)
}
