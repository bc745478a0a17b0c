/*
 * Connects a shared tun by verifying a signed transport profile, checking replay acceptance and a
 * compatibility gate, establishing the tun, and then starting the AWG engine. If AWG fails with a
 * network-retryable failure and the profile allows it, the orchestrator falls back to the Reality
 * engine behind an activated protected network. The operation mutex serializes connect with
 * disconnect's cleanup, and the engine, tun, protected-network and cleanup fields change only
 * while it is held. A failed or timed-out stop, reset or close sets a cleanup latch, which turns
 * each later result into BlockedCleanupRequired until disconnect confirms the release. A
 * disconnect generation counter, read when connect starts and checked again before a Connected
 * state is published, lets a concurrent disconnect invalidate a connect that is still in flight.
 */
package com.privavio.app.data.transport

import com.privavio.app.data.transport.SharedTunConnectState.BlockedCleanupRequired
import com.privavio.app.data.transport.SharedTunConnectState.BlockedNoTransport
import com.privavio.app.data.transport.SharedTunConnectState.BlockedSecurity
import com.privavio.app.data.transport.SharedTunConnectState.BlockedUnknown
import com.privavio.app.data.transport.SharedTunConnectState.ConnectedAwg
import com.privavio.app.data.transport.SharedTunConnectState.ConnectedReality
import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The default compatibility gate reports unsupported, so without an explicit gate connect stops at
 * BlockedNoTransport after verification and replay acceptance pass.
 */
class SharedTunRealityOrchestrator(
    private val profileVerifier: SignedTransportProfileVerifier,
    private val replayAuthority: TransportProfileReplayAuthority,
    private val tunProvider: SharedTunProvider,
    private val protectedNetwork: ProtectedNetworkBoundary,
    private val awg: SharedTunTransportEngine,
    private val reality: SharedTunTransportEngine,
    private val compatibilityGate: SharedTunCompatibilityGate = object : SharedTunCompatibilityGate { override val isSupported = false },
    private val cleanupTimeoutMillis: Long = 5_000,
    private val operationTimeoutMillis: Long = 15_000,
) {
    private val operation = Mutex()
    private var ownedEngine: SharedTunTransportEngine? = null
    private var tun: SharedTun? = null
    private var protectedNetworkActive = false
    // Once set, every connect returns BlockedCleanupRequired at entry, because stateAfterCleanup
    // and the entry check both consult it.
    private var cleanupRequired = false
    // Incremented outside the mutex, so disconnect can invalidate a connect that is still holding
    // the lock.
    private val disconnectGeneration = AtomicLong()
    // Guards the increment and the publish check together: a disconnect either lands before the
    // check and fails it, or lands after the state is published.
    private val publicationMonitor = Any()

    init {
        // The two engines must really be of the kinds their parameter roles imply, because the
        // fallback logic assumes AWG first and Reality second.
        require(awg.kind == SharedTunTransportKind.Awg)
        require(reality.kind == SharedTunTransportKind.Reality)
        require(cleanupTimeoutMillis > 0)
        require(operationTimeoutMillis > 0)
    }

    suspend fun connect(
        envelope: SignedTransportProfileEnvelope,
        context: TransportProfileVerificationContext,
    ): SharedTunConnectState = operation.withLock {
        // Captured before any work, so a disconnect during any later step makes
        // mayPublishConnected fail.
        val connectGeneration = disconnectGeneration.get()
        // Leftover state from an earlier attempt blocks a new connect until disconnect clears it.
        if (cleanupRequired || tun != null || ownedEngine != null) {
            return BlockedCleanupRequired
        }
        val verified = try {
            profileVerifier.verify(envelope, context)
        } catch (_: TransportProfileVerificationException) {
            return BlockedSecurity
        } catch (_: Exception) {
            return BlockedSecurity
        }
        // A replay check that times out or throws counts as not accepted and ends in
        // BlockedSecurity. The timeout catch must precede the CancellationException catch because
        // TimeoutCancellationException is a subclass of it.
        val accepted = try {
            withTimeout(operationTimeoutMillis) { replayAuthority.accept(verified) }
        } catch (_: TimeoutCancellationException) {
            false
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            false
        }
        if (!accepted) return BlockedSecurity
        if (!compatibilityGate.isSupported) return BlockedNoTransport

        // The tun is not yet stored when establishment fails, so nothing can close it later and
        // the latch is set instead of returning a plain failure.
        val establishedTun = try {
            withTimeout(operationTimeoutMillis) { tunProvider.establishBlockingTun(verified) }
        } catch (_: TimeoutCancellationException) {
            cleanupRequired = true
            return BlockedCleanupRequired
        } catch (cancellation: CancellationException) {
            cleanupRequired = true
            throw cancellation
        } catch (_: Throwable) {
            cleanupRequired = true
            return BlockedCleanupRequired
        }
        // A tun that comes back already closed is still closed once more, and the result is
        // BlockedUnknown only if that close did not latch.
        if (!establishedTun.isOpen) {
            closeTunOrLatch(establishedTun)
            return stateAfterCleanup(BlockedUnknown)
        }
        // Stored before any engine starts so that every cleanup path can release it.
        tun = establishedTun

        try {
            // Set before start so a throw or timeout inside start still leads
            // cleanupAfterThrowable to stop this engine.
            ownedEngine = awg
            if (!bounded { awg.start(verified, establishedTun) }) {
                return stopAndBlock(awg, BlockedUnknown)
            }
            val awgFailure = verifyPath(awg)
            if (awgFailure == null) {
                if (mayPublishConnected(connectGeneration, establishedTun, protectedNetworkRequired = false)) {
                    return ConnectedAwg
                }
                return stopAndBlock(awg, BlockedUnknown)
            }
            // AWG must be confirmed stopped before the tun is released or handed to Reality.
            // Otherwise the latch keeps both engine and tun recorded for disconnect.
            if (!stopConfirmed(awg)) {
                cleanupRequired = true
                return BlockedCleanupRequired
            }
            ownedEngine = null
            // Security-fatal failures end the attempt, and failures in neither set give
            // BlockedUnknown, so only the network-retryable set reaches the fallback.
            if (awgFailure in SECURITY_FATAL_FAILURES) {
                releaseTunAfterConfirmedStop()
                return stateAfterCleanup(BlockedSecurity)
            }
            if (awgFailure !in NETWORK_RETRYABLE_FAILURES) {
                releaseTunAfterConfirmedStop()
                return stateAfterCleanup(BlockedUnknown)
            }

            if (verified.profile.fallbackMode != TransportFallbackPolicy.AwgThenVlessReality ||
                verified.profile.reality == null
            ) {
                releaseTunAfterConfirmedStop()
                return stateAfterCleanup(BlockedNoTransport)
            }
            // Set before activate, so release resets the protected network even when activate
            // returns false, throws or times out.
            protectedNetworkActive = true
            if (!bounded { protectedNetwork.activate(establishedTun) } ||
                !protectedNetwork.isActive ||
                !establishedTun.isOpen
            ) {
                releaseTunAfterConfirmedStop()
                return stateAfterCleanup(BlockedUnknown)
            }
            ownedEngine = reality
            if (!bounded { reality.start(verified, establishedTun) }) {
                return stopAndBlock(reality, BlockedUnknown)
            }
            val realityFailure = verifyPath(reality)
            if (realityFailure == null) {
                if (mayPublishConnected(connectGeneration, establishedTun, protectedNetworkRequired = true)) {
                    return ConnectedReality
                }
                return stopAndBlock(reality, BlockedUnknown)
            }
            // For example, a Reality failure of Throttled maps to BlockedNoTransport,
            // AuthenticationRejected maps to BlockedSecurity, and Unknown maps to BlockedUnknown.
            val blockedState = when (realityFailure) {
                in SECURITY_FATAL_FAILURES -> BlockedSecurity
                TransportFailure.Unknown -> BlockedUnknown
                else -> BlockedNoTransport
            }
            return stopAndBlock(reality, blockedState)
        } catch (_: TimeoutCancellationException) {
            // A bounded start or stage that runs out of time is a failed attempt, not a cancellation.
            cleanupAfterThrowable(null)
            return stateAfterCleanup(BlockedUnknown)
        } catch (cancellation: CancellationException) {
            // The engine and tun are cleaned up before the cancellation propagates, and a release
            // failure rides along as a suppressed exception.
            cleanupAfterThrowable(cancellation)
            throw cancellation
        } catch (_: Throwable) {
            cleanupAfterThrowable(null)
            return stateAfterCleanup(BlockedUnknown)
        }
    }

    // Returns true only when any owned engine stopped and the protected network and tun were
    // released without latching.
    suspend fun disconnect(): Boolean {
        // Invalidates any connect attempt that has not published its state yet.
        synchronized(publicationMonitor) {
            disconnectGeneration.incrementAndGet()
        }
        operation.withLock {
            ownedEngine?.let { engine ->
                if (!stopConfirmed(engine)) {
                    cleanupRequired = true
                    return false
                }
                ownedEngine = null
            }
            // With the engine stopped, an earlier latch is cleared; a failed release latches again.
            cleanupRequired = false
            releaseTunAfterConfirmedStop()
            return !cleanupRequired
        }
    }

    // Connected is published only if the tun is still open, no disconnect has happened since
    // connect began and, for Reality, the protected network is still active.
    private fun mayPublishConnected(
        connectGeneration: Long,
        establishedTun: SharedTun,
        protectedNetworkRequired: Boolean,
    ): Boolean = synchronized(publicationMonitor) {
        establishedTun.isOpen &&
            disconnectGeneration.get() == connectGeneration &&
            (!protectedNetworkRequired || (protectedNetworkActive && protectedNetwork.isActive))
    }

    private suspend fun verifyPath(engine: SharedTunTransportEngine): TransportFailure? {
        // Stages run in declaration order and the first non-null failure wins. A stage that times
        // out throws up to connect's catch, which treats it as BlockedUnknown.
        MeasurementStage.entries.forEach { stage ->
            val failure = boundedValue { engine.verify(stage) }
            if (failure != null) return failure
        }
        return null
    }

    // When the stop is unconfirmed, the tun is deliberately left open and recorded, so disconnect
    // can retry the stop before releasing it.
    private suspend fun stopAndBlock(
        engine: SharedTunTransportEngine,
        desiredState: SharedTunConnectState,
    ): SharedTunConnectState {
        if (!stopConfirmed(engine)) {
            cleanupRequired = true
            return BlockedCleanupRequired
        }
        ownedEngine = null
        releaseTunAfterConfirmedStop()
        return stateAfterCleanup(desiredState)
    }

    // NonCancellable lets the stop run even after the caller is cancelled, while the inner timeout
    // still bounds it. A timeout, an exception or a false result all count as unconfirmed.
    private suspend fun stopConfirmed(engine: SharedTunTransportEngine): Boolean = try {
        withContext(NonCancellable) {
            withTimeout(cleanupTimeoutMillis) { engine.stop() }
        }
    } catch (_: Throwable) {
        false
    }

    // A timeout throws TimeoutCancellationException instead of returning false, and connect
    // catches it as a failed attempt.
    private suspend fun bounded(block: suspend () -> Boolean): Boolean = withTimeout(operationTimeoutMillis) { block() }

    private suspend fun <T> boundedValue(block: suspend () -> T): T = withTimeout(operationTimeoutMillis) { block() }

    // If the engine will not stop, the tun and protected network are left as they are and only the
    // latch is set.
    private suspend fun cleanupAfterThrowable(cancellation: CancellationException?) {
        ownedEngine?.let { engine ->
            if (!stopConfirmed(engine)) {
                cleanupRequired = true
                return
            }
            ownedEngine = null
        }
        try {
            releaseTunAfterConfirmedStop()
        } catch (cause: Throwable) {
            cleanupRequired = true
            cancellation?.addSuppressed(cause)
        }
    }

    private suspend fun releaseTunAfterConfirmedStop() {
        // The protected network is reset before the tun closes. A failed reset returns early,
        // leaving the tun open and recorded under the latch.
        if (protectedNetworkActive) {
            try {
                withContext(NonCancellable) {
                    withTimeout(cleanupTimeoutMillis) { protectedNetwork.reset() }
                }
            } catch (_: Throwable) {
                cleanupRequired = true
                return
            }
            protectedNetworkActive = false
        }
        tun?.let { closeTunOrLatch(it) }
        // The tun reference stays set while cleanup is latched, so later connects return
        // BlockedCleanupRequired until a disconnect confirms the release.
        if (!cleanupRequired) tun = null
    }

    // A close only counts when the tun reports closed afterwards, because a close that returns
    // normally can still leave it open.
    private suspend fun closeTunOrLatch(value: SharedTun) {
        try {
            withContext(NonCancellable) {
                withTimeout(cleanupTimeoutMillis) { value.close() }
            }
            if (value.isOpen) cleanupRequired = true
        } catch (_: Throwable) {
            cleanupRequired = true
        }
    }

    // A latched cleanup overrides any desired outcome, including BlockedSecurity.
    private fun stateAfterCleanup(desired: SharedTunConnectState): SharedTunConnectState =
        if (cleanupRequired) BlockedCleanupRequired else desired

    private companion object {
        /**
         * Only these AWG failures lead to the Reality fallback.
         */
        val NETWORK_RETRYABLE_FAILURES = setOf(
            TransportFailure.DnsFailure,
            TransportFailure.UdpTimeout,
            TransportFailure.TcpTimeout,
            TransportFailure.TcpReset,
            TransportFailure.TlsTimeout,
            TransportFailure.TlsRejected,
            TransportFailure.EndpointIpBlocked,
            TransportFailure.HandshakeTimeout,
            TransportFailure.DataPathStalled,
            TransportFailure.Throttled,
        )
        /**
         * These failures block with BlockedSecurity whether they come from AWG or from Reality.
         */
        val SECURITY_FATAL_FAILURES = setOf(
            TransportFailure.AuthenticationRejected,
            TransportFailure.ProfileSignatureInvalid,
            TransportFailure.KeystoreError,
        )
    }
}
