/*
 * Signals an unknown or unavailable VPN server id, quoting it in the message.
 */
package com.privavio.domain

class InvalidServerSelectionException(
    serverId: String,
) : IllegalArgumentException("VPN server '$serverId' is unknown or unavailable")
