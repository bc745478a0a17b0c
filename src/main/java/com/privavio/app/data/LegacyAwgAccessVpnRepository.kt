/*
 * Connects the VPN repository contract to a separate bridge app: connect() only tries to open that
 * app's activity, and the state flow then shows Connecting with a hand-off message if the launch
 * worked, or Error if it did not. Disconnect and cancel only reset the published state to
 * Disconnected, and retry() repeats connect(). The companion's isInstalled runs the same component
 * lookup without launching, so callers can check for the bridge app up front.
 */
package com.privavio.app.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LegacyAwgAccessVpnRepository(
    private val context: Context? = null,
) : KonnVpnRepository {
    private val mutableState = MutableStateFlow(KonnHomeState(errorMessage = null))
    override val state: StateFlow<KonnHomeState> = mutableState.asStateFlow()

    override suspend fun connect() {
        // Connecting is published and the old error cleared before the launch attempt, so a retry
        // after Error starts from a clean state.
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Connecting,
            errorMessage = null,
        )
        // This branch never reaches Connected; the state stays Connecting, and only disconnect()
        // or cancel() move it on.
        if (launchLegacyBridge()) {
            // Bridge launched; the legacy app owns enrollment/connect. Stay in a pending state
            // and surface a clear message rather than optimistically flipping to Connected.
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Connecting,
                errorMessage = BRIDGE_LAUNCHED_MESSAGE,
            )
        } else {
            // No real connection was attempted — report failure instead of faking Connected.
            mutableState.value = mutableState.value.copy(
                connectionState = KonnConnectionState.Error,
                errorMessage = BRIDGE_NOT_AVAILABLE_MESSAGE,
            )
        }
    }

    /**
     * Only the published state changes; nothing is sent to the bridge app.
     */
    override suspend fun disconnect() {
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Disconnected,
            errorMessage = null,
        )
    }

    override suspend fun cancel() {
        mutableState.value = mutableState.value.copy(
            connectionState = KonnConnectionState.Disconnected,
            errorMessage = null,
        )
    }

    override suspend fun retry() {
        connect()
    }

    override fun setSmartRoute(enabled: Boolean) {
        // An unchanged preference returns early and leaves the state untouched.
        if (enabled == mutableState.value.smartRouteEnabled) {
            return
        }
        mutableState.value = mutableState.value.copy(smartRouteEnabled = enabled)
    }

    /**
     * Returns true only when the component resolves and startActivity does not throw; a null
     * context, an unresolved component or either caught exception gives false.
     */
    private fun launchLegacyBridge(): Boolean {
        val target = context ?: return false
        val intent = Intent(Intent.ACTION_MAIN).apply {
            setClassName(BRIDGE_PACKAGE, BRIDGE_CLASS)
            // NEW_TASK is needed when the context is not an Activity; SINGLE_TOP reuses the bridge
            // activity if it is already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        if (target.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return false
        }
        return try {
            target.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    companion object {
        const val BRIDGE_PACKAGE = "com.axuxor.awgaccess"
        const val BRIDGE_CLASS = "com.axuxor.awgaccess.MainActivity"
        const val BRIDGE_LAUNCHED_MESSAGE =
            "Legacy AWG access app launched. Finish enrollment/connect flow there, then return here."
        const val BRIDGE_NOT_AVAILABLE_MESSAGE =
            "Legacy AWG access app is not installed or could not be launched."

        /**
         * Launch flags are left off because only resolution is checked here.
         */
        fun isInstalled(context: Context): Boolean {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                setClassName(BRIDGE_PACKAGE, BRIDGE_CLASS)
            }
            return context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }
    }
}
