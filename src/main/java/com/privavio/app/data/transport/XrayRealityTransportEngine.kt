/*
 * Starts an Xray runtime on a shared TUN's descriptor using the profile's Reality settings,
 * delegates path checks to the verifier, and stops the runtime. start and stop report success as a
 * Boolean, and start turns any thrown error into false.
 */
package com.privavio.app.data.transport

import com.privavio.app.data.xray.RealityClientProfile
import com.privavio.app.data.xray.XrayRealityConfigFactory
import com.privavio.app.data.xray.XrayRuntime
import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure

internal class XrayRealityTransportEngine(
    private val runtime: XrayRuntime,
    private val pathVerifier: RealityPathVerifier,
) : SharedTunTransportEngine {
    override val kind = SharedTunTransportKind.Reality

    override suspend fun start(profile: VerifiedTransportProfile, tun: SharedTun): Boolean {
        // Descriptors 0 to 2 are the standard streams, so anything below 3 is rejected as a TUN.
        if (!tun.isOpen || tun.fileDescriptor < 3) return false
        val reality = profile.profile.reality ?: return false
        // Only profiles whose fallback policy is AwgThenVlessReality may start this engine.
        if (profile.profile.fallbackMode != TransportFallbackPolicy.AwgThenVlessReality) return false
        val client = RealityClientProfile(
            serverId = profile.profile.serverId,
            endpointIpv4 = reality.endpointIpv4,
            userId = reality.userId,
            publicKey = reality.publicKey,
            shortId = reality.shortId,
            serverName = reality.serverName,
        )
        // Any failure while starting the runtime is reported as a failed start.
        return try {
            runtime.start(XrayRealityConfigFactory.create(client, tun.fileDescriptor))
            // Re-checks the TUN, since it may have closed while the runtime was starting.
            runtime.isRunning() && tun.isOpen
        } catch (error: Throwable) {
            false
        }
    }

    override suspend fun verify(stage: MeasurementStage): TransportFailure? =
        pathVerifier.verify(stage)

    override suspend fun stop(): Boolean {
        if (!runtime.stop()) return false
        return !runtime.isRunning()
    }
}
