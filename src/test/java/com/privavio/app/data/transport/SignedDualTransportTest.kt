package com.privavio.app.data.transport

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privavio.app.AppHost
import com.privavio.app.data.AmneziaWgVpnRepository
import com.privavio.domain.KonnConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** J10 through the repository: the stand-in signs with a key the installed trust does not pin. */
@RunWith(RobolectricTestRunner::class)
class SignedDualTransportTest {
    init {
        AppHost.prepare()
        AppHost.signIn()
    }

    @Test
    fun theStandInsSignedProfileIsRejectedByTheInstalledTrust() = runBlocking<Unit> {
        // Consent already given (Robolectric's prepare answers an Intent by default).
        ShadowVpnService.setPrepareResult(null)
        // The system's part: the shared tunnel service that connect starts in the foreground.
        Robolectric.buildService(PrivaVioSharedTunnelService::class.java).create()
        val repository = AmneziaWgVpnRepository(ApplicationProvider.getApplicationContext<Context>())
        withTimeout(10_000) { repository.state.first { it.connectionState == KonnConnectionState.Disconnected } }
        repository.refreshServerCatalog()
        repository.selectServer("helsinki")
        repository.connect()
        assertEquals(KonnConnectionState.Error, repository.state.value.connectionState)
        assertEquals("The signed transport profile was rejected.", repository.state.value.errorMessage)
        assertNull(PrivaVioSharedTunnelService.current.value)
    }
}
