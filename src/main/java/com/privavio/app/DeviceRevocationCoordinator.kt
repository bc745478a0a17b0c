/*
 * Revokes a device through three injected callbacks and returns false if the self-disconnect fails
 * or the later steps throw.
 */
package com.privavio.app

class DeviceRevocationCoordinator(
    private val disconnectSelf: suspend () -> Boolean,
    private val revokeRemote: suspend (Long) -> Unit,
    private val clearLocalIdentity: () -> Unit,
) {
    suspend fun revoke(deviceId: Long, isThisDevice: Boolean): Boolean {
        // For this device, a failed disconnect returns before any remote call.
        if (isThisDevice && !disconnectSelf()) {
            return false
        }
        return try {
            revokeRemote(deviceId)
            if (isThisDevice) {
                // Local identity is cleared only after remote revocation succeeds.
                clearLocalIdentity()
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
