/*
 * Builds repositories through VpnRepositoryFactory in two engine modes under Robolectric and
 * checks the state each one publishes. The demo test starts connect in a child coroutine and
 * yields once, so the Connecting state can be seen before join lets connect finish. The legacy
 * test first connects with no matching activity registered, then registers the bridge activity
 * with the shadow package manager and calls retry.
 */
package com.privavio.app.data

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnRepositoryFactoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun demoConnectsToTheDemoGatewayAndDisconnectResets() = runBlocking<Unit> {
        val demo = VpnRepositoryFactory.create(context, VpnRepositoryConfig(VpnEngineMode.Demo))
        val connecting = launch { demo.connect() }
        // yield hands the single runBlocking thread to the launched connect; the assertion below
        // holds only because connect suspends after it publishes Connecting.
        yield()
        assertEquals(KonnConnectionState.Connecting, demo.state.value.connectionState)
        connecting.join()
        with(demo.state.value) {
            assertEquals(KonnConnectionState.Connected to "Demo gateway", connectionState to selectedServer?.displayName)
            assertEquals(24 to 97, metrics.latencyMs to metrics.routeQualityPercent)
        }
        demo.disconnect()
        // Disconnect must restore the default KonnHomeState exactly, so any leftover field, such
        // as the demo metrics, fails this equality.
        assertEquals(KonnHomeState(), demo.state.value)
    }

    @Test
    fun legacyLaunchesTheAccessAppOnlyWhenInstalled() = runBlocking<Unit> {
        val legacy = VpnRepositoryFactory.create(context, VpnRepositoryConfig(VpnEngineMode.LegacyAwgAccess))
        legacy.connect()
        assertEquals(
            KonnConnectionState.Error to "Legacy AWG access app is not installed or could not be launched.",
            legacy.state.value.connectionState to legacy.state.value.errorMessage,
        )
        val bridge = ComponentName(LegacyAwgAccessVpnRepository.BRIDGE_PACKAGE, LegacyAwgAccessVpnRepository.BRIDGE_CLASS)
        // The shadow package manager resolves the bridge only after it is registered with an
        // ACTION_MAIN filter; before this, the connect above is expected to end in Error.
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(bridge)
            addIntentFilterForActivity(bridge, IntentFilter(Intent.ACTION_MAIN))
        }
        legacy.retry()
        assertEquals(
            KonnConnectionState.Connecting to LegacyAwgAccessVpnRepository.BRIDGE_LAUNCHED_MESSAGE,
            legacy.state.value.connectionState to legacy.state.value.errorMessage,
        )
        // Robolectric records started activities instead of running them, so nextStartedActivity
        // shows that retry issued an intent for the bridge component.
        assertEquals(bridge, shadowOf(context).nextStartedActivity.component)
    }
}
