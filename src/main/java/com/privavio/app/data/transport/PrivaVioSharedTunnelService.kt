/*
 * Runs the tunnel as a foreground VpnService and publishes the live instance in a shared state
 * flow. acquire starts the service and suspends until onCreate publishes it, and stop clears the
 * flow before asking the system to stop the service. A single listener held on the companion runs
 * on both destroy and revocation.
 */
package com.privavio.app.data.transport

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Foreground VpnService; the running instance is published through [current]. */
class PrivaVioSharedTunnelService : VpnService() {
    override fun onCreate() {
        super.onCreate()
        // Entering the foreground here meets Android's requirement after startForegroundService.
        startForeground(NOTIFICATION_ID, SharedTunnelNotification.create(this, "PrivaVio secure tunnel"))
        current.value = this
    }

    override fun onDestroy() {
        lifecycleListener?.invoke()
        // compareAndSet avoids clearing a newer instance that has already replaced this one.
        current.compareAndSet(this, null)
        super.onDestroy()
    }

    override fun onRevoke() {
        lifecycleListener?.invoke()
        stopSelf()
        super.onRevoke()
    }

    companion object {
        private const val NOTIFICATION_ID = 4127
        internal val current = MutableStateFlow<PrivaVioSharedTunnelService?>(null)
        @Volatile private var lifecycleListener: (() -> Unit)? = null
        fun setLifecycleListener(listener: () -> Unit) { lifecycleListener = listener }

        suspend fun acquire(context: Context): PrivaVioSharedTunnelService {
            ContextCompat.startForegroundService(context, Intent(context, PrivaVioSharedTunnelService::class.java))
            // Throws a timeout cancellation if no instance appears within five seconds.
            return withTimeout(5_000) { current.filterNotNull().first() }
        }

        fun stop(context: Context) {
            current.value = null
            context.stopService(Intent(context, PrivaVioSharedTunnelService::class.java))
        }
    }
}
