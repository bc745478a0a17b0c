/*
 * Wires the parts of the orchestrator for each call of createOrchestrator. One dialer controller
 * is shared by the Xray runtime and by the protected-network boundary, so the sockets Xray opens
 * are protected only once that boundary has been activated. The AWG engine gets its socket
 * protection, profile serializer and UAPI directory from the same tunnel service. Each engine gets
 * its own path verifier. Apart from the singleton bridge objects, every call builds new instances.
 */
package com.privavio.app.data.xray

import com.privavio.app.data.transport.AndroidAwgVerifiedProfileSerializer
import com.privavio.app.data.transport.AndroidDuplicatedTunFd
import com.privavio.app.data.transport.AwgPrivateSecretProvider
import com.privavio.app.data.transport.AwgSharedTunTransportEngine
import com.privavio.app.data.transport.CurrentAwgSharedTunCapability
import com.privavio.app.data.transport.PinnedAwgNativeBridge
import com.privavio.app.data.transport.PrivaVioSharedTunnelService
import com.privavio.app.data.transport.RealityPathVerifier
import com.privavio.app.data.transport.SharedTunCompatibilityGate
import com.privavio.app.data.transport.SharedTunRealityOrchestrator
import com.privavio.app.data.transport.SignedTransportProfileVerifier
import com.privavio.app.data.transport.TransportProfileReplayAuthority
import com.privavio.app.data.transport.VpnServiceSharedTunProvider
import com.privavio.app.data.transport.XrayRealityTransportEngine

/**
 * Builds the signed dual transport on the shared tunnel service: AWG on the shared TUN first, then
 * REALITY through the embedded Xray core.
 */
object EmbeddedXrayRealityComposition {
    private const val AWG_INTERFACE_NAME = "privavio-awg"

    fun createOrchestrator(
        tunnelService: PrivaVioSharedTunnelService,
        profileVerifier: SignedTransportProfileVerifier,
        replayAuthority: TransportProfileReplayAuthority,
        privateKeyProvider: AwgPrivateSecretProvider,
        awgPathVerifier: RealityPathVerifier,
        realityPathVerifier: RealityPathVerifier,
    ): SharedTunRealityOrchestrator {
        // The same instance goes to the runtime and to DialerProtectedNetworkBoundary. With two
        // separate controllers, the boundary's protector would never reach the dialer Xray uses.
        val dialer = SwitchableXrayDialerController()
        // apply registers the dialer and still returns the runtime, which
        // XrayRealityTransportEngine uses below.
        val runtime = TypedXrayRuntime(EmbeddedXrayNativeBridge).apply { registerDialerController(dialer) }
        // awgPathVerifier::verify hands over only the verify function, not the verifier itself.
        // The UAPI path is the service's cache directory.
        val awg = AwgSharedTunTransportEngine(
            native = PinnedAwgNativeBridge,
            fdDuplicator = AndroidDuplicatedTunFd,
            secretProvider = privateKeyProvider,
            serializer = AndroidAwgVerifiedProfileSerializer(tunnelService),
            socketProtector = tunnelService::protect,
            interfaceName = AWG_INTERFACE_NAME,
            uapiPath = tunnelService.cacheDir.absolutePath,
            pathVerifier = awgPathVerifier::verify,
        )
        return SharedTunRealityOrchestrator(
            profileVerifier = profileVerifier,
            replayAuthority = replayAuthority,
            tunProvider = VpnServiceSharedTunProvider(tunnelService),
            protectedNetwork = DialerProtectedNetworkBoundary(tunnelService, dialer),
            awg = awg,
            reality = XrayRealityTransportEngine(runtime, realityPathVerifier),
            compatibilityGate = object : SharedTunCompatibilityGate {
                // The property initializer runs once, when this object is created. The gate
                // therefore keeps the capability value read at the time createOrchestrator ran.
                override val isSupported = CurrentAwgSharedTunCapability.isSupported
            },
        )
    }
}
