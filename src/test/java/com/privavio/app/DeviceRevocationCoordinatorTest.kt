/*
 * Checks that revoking the current device runs the three injected steps in order (disconnect,
 * remote revoke, local clear), and that a failed disconnect makes revoke return false with no
 * later step run.
 */
package com.privavio.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DeviceRevocationCoordinatorTest {
    @Test
    fun thisDeviceDisconnectsFirstAndStopsWhenDisconnectFails() = runBlocking {
        val calls = mutableListOf<String>()
        // The disconnectSelf lambda reads this on every call, so changing it between the two runs
        // switches what disconnect reports.
        var disconnects = true
        val coordinator = DeviceRevocationCoordinator(
            disconnectSelf = { calls += "disconnect"; disconnects },
            revokeRemote = { calls += "revoke $it" },
            clearLocalIdentity = { calls += "clear" },
        )
        assertEquals(true, coordinator.revoke(7, isThisDevice = true))
        assertEquals(listOf("disconnect", "revoke 7", "clear"), calls)

        calls.clear()
        disconnects = false
        assertFalse(coordinator.revoke(7, isThisDevice = true))
        assertEquals(listOf("disconnect"), calls)
    }
}
