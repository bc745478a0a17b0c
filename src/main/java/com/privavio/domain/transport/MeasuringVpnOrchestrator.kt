/*
 * Connects a VPN by measuring each allowed transport engine stage by stage, keeping the first
 * engine that passes every stage and stopping any other engine under a bounded timeout. connect
 * and disconnect share the operation mutex for all engine work. A separate publication lock guards
 * the disconnect generation counter, the in-progress flag and the current connect job and attempt,
 * so a disconnect can cancel a connect before it gets the mutex. A Connected result is returned
 * only after ensurePublicationAllowed moves the attempt from Pending to Connected; if a disconnect
 * marks it Disconnected first, connect ends in cancellation instead. When stopping an engine
 * throws or times out, cleanupRequired is set and the engine stays owned, so each later connect
 * returns BlockedUnknown until a disconnect stops it successfully.
 */
package com.privavio.domain.transport

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.Volatile
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The two validation hooks run inside ensurePublicationAllowed, one before and one after the
 * disconnect-generation check, and before the Connected commit.
 */
class MeasuringVpnOrchestrator(
    engines: List<TransportEngine>,
    private val measurementTimeoutMillis: Long = DEFAULT_MEASUREMENT_TIMEOUT_MS,
    private val cleanupTimeoutMillis: Long = DEFAULT_CLEANUP_TIMEOUT_MS,
    private val beforeConnectedValidation: suspend () -> Unit = {},
    private val afterConnectedValidationBeforeCommit: suspend () -> Unit = {},
) {
    init {
        require(engines.size in 1..2) { "Exactly one AWG engine and at most one REALITY engine are permitted" }
        require(engines.all { it.security == TransportSecurity.Encrypted }) { "Only engines declaring encrypted transport are permitted" }
        require(engines.first().kind == TransportKind.AmneziaWg && (engines.size == 1 || engines[1].kind == TransportKind.VlessReality)) { "Transport order must be AWG first and optional VLESS REALITY second" }
        // IDs must be non-blank, at most 64 characters and distinct, so an engine list with two
        // engines both named "awg" is rejected.
        require(engines.all { it.transportId.isNotBlank() && it.transportId.length <= 64 } && engines.map(TransportEngine::transportId).distinct().size == engines.size) { "Transport IDs must be unique and bounded" }
        require(measurementTimeoutMillis > 0 && cleanupTimeoutMillis > 0) { "Measurement and cleanup timeouts must be positive" }
    }

    // toList makes a new list, so later changes to the caller's list do not change the candidates.
    private val engines = engines.toList()
    // Held across suspending engine calls, so a disconnect waits until a running connect has
    // released it.
    private val operationMutex = Mutex()
    // Guards the four fields below it; no suspending call runs while it is held.
    private val publicationLock = Any()
    // Each disconnect increments it; connect captures it before waiting for the mutex and checks
    // it again later, so any disconnect after the capture makes that connect stale.
    private var disconnectGeneration = 0L
    private var disconnectInProgress = false
    @Volatile
    private var activeConnectJob: Job? = null
    // Shared with disconnect, which may flip it from Pending to Disconnected; whichever
    // compareAndSet wins decides whether Connected can be published.
    private var activeAttempt: AtomicReference<AttemptTerminal>? = null
    // Set before measuring starts and cleared only after stop succeeds, so a failed stop leaves
    // the handle available for a later disconnect.
    private var ownedEngine: TransportEngine? = null
    private var cleanupRequired = false

    // Pending moves at most once, to either Connected or Disconnected.
    private enum class AttemptTerminal { Pending, Connected, Disconnected }

    suspend fun connect(profile: TransportProfile): OrchestratorResult {
        // The Job is needed so that disconnect can cancel this connect.
        val job = currentCoroutineContext()[Job] ?: error("Connect requires a coroutine Job")
        // Returns BlockedUnknown at once while a disconnect is running; otherwise it remembers the
        // generation seen before waiting on the mutex.
        val generation = synchronized(publicationLock) {
            if (disconnectInProgress) null else disconnectGeneration
        } ?: return OrchestratorResult(OrchestratorState.BlockedUnknown)
        operationMutex.withLock {
            if (cleanupRequired) return OrchestratorResult(OrchestratorState.BlockedUnknown)
            val attempt = AtomicReference(AttemptTerminal.Pending)
            // Checks the generation again after getting the mutex: if 3 was captured and a
            // disconnect raised it to 4 meanwhile, the claim fails and nothing is measured.
            val claimed = synchronized(publicationLock) {
                if (disconnectInProgress || disconnectGeneration != generation) false else {
                    activeConnectJob = job
                    activeAttempt = attempt
                    true
                }
            }
            if (!claimed) return OrchestratorResult(OrchestratorState.BlockedUnknown)
            try {
                // Catches a cancellation that arrived between the claim and the start of engine
                // work.
                currentCoroutineContext().ensureActive()
                return connectLocked(profile, generation, attempt)
            } finally {
                // Identity checks clear only this call's own job and attempt.
                synchronized(publicationLock) {
                    if (activeConnectJob === job) activeConnectJob = null
                    if (activeAttempt === attempt) activeAttempt = null
                }
            }
        }
    }

    suspend fun disconnect() {
        // Marks the disconnect and cancels an in-flight connect before waiting for the operation lock.
        val job = synchronized(publicationLock) {
            disconnectGeneration += 1
            disconnectInProgress = true
            // Only a Pending attempt is marked; an attempt already committed as Connected stays
            // so, and its engine is stopped below through ownedEngine.
            activeAttempt?.compareAndSet(AttemptTerminal.Pending, AttemptTerminal.Disconnected)
            activeConnectJob
        }
        // Cancels outside the lock so the connect's cleanup can run while this call waits for the
        // mutex.
        job?.cancel(CancellationException("VPN disconnect requested"))
        try {
            operationMutex.withLock {
                synchronized(publicationLock) { activeConnectJob = null }
                // Returning here still runs the outer finally, which clears disconnectInProgress.
                val engine = ownedEngine ?: return
                try {
                    // NonCancellable lets stop finish even if this disconnect is itself cancelled,
                    // and the timeout still bounds it.
                    withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { engine.stop() } }
                } catch (cleanup: Throwable) {
                    cleanupRequired = true
                    // Keep owning the handle so teardown can be retried after an unknown cleanup result.
                    throw cleanup
                }
                // Ownership and the cleanup flag are reset only after a successful stop.
                ownedEngine = null
                cleanupRequired = false
            }
        } finally {
            // Cleared even when stop throws, so only cleanupRequired, not this flag, keeps
            // blocking later connects.
            synchronized(publicationLock) { disconnectInProgress = false }
        }
    }

    private suspend fun connectLocked(
        profile: TransportProfile,
        generationAtStart: Long,
        attempt: AtomicReference<AttemptTerminal>,
    ): OrchestratorResult {
        // An engine still owned from an earlier Connected result is stopped before new measuring;
        // if that stop fails, connecting blocks.
        ownedEngine?.let { stale ->
            try {
                withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { stale.stop() } }
            } catch (cleanup: Throwable) {
                cleanupRequired = true
                return OrchestratorResult(OrchestratorState.BlockedUnknown)
            }
            ownedEngine = null
            currentCoroutineContext().ensureActive()
        }
        val attempts = ArrayList<TransportAttempt>()
        // AwgOnly tries just the first engine; the fallback mode tries every configured engine in
        // order.
        val candidates = when (profile.fallbackMode) {
            TransportFallbackMode.AwgOnly -> engines.take(1)
            TransportFallbackMode.AwgThenVlessReality -> engines
        }
        for (engine in candidates) {
            // Recorded before measuring so a failure or cancellation path can find and stop it.
            ownedEngine = engine
            val measurements = ArrayList<StageMeasurement>()
            // Stages run in declared order, each under its own timeout.
            for (stage in MeasurementStage.entries) {
                val measurement = try {
                    withTimeout(measurementTimeoutMillis) { engine.measure(profile, stage) }
                } catch (timeout: TimeoutCancellationException) {
                    return blockAfterCleanupFailureOrUnknown(engine, attempts, measurements, timeout)
                } catch (cancellation: CancellationException) {
                    try {
                        withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { engine.stop() } }
                        ownedEngine = null
                    } catch (cleanup: Throwable) {
                        cleanupRequired = true
                        cancellation.addSuppressed(cleanup)
                    }
                    throw cancellation
                } catch (failure: Throwable) {
                    return blockAfterCleanupFailureOrUnknown(engine, attempts, measurements, failure)
                }
                // Added before validation so the malformed measurement appears in the reported
                // attempt.
                measurements += measurement
                // A malformed measurement blocks instead of falling back to the next transport.
                if (measurement.stage != stage || measurement.durationMillis < 0) {
                    return blockAfterCleanupFailureOrUnknown(
                        engine, attempts, measurements, IllegalStateException("Engine returned an invalid measurement")
                    )
                }
                // The first failing stage ends this engine's measuring, so later stages are not
                // run.
                if (measurement.failure != null) break
            }
            attempts += TransportAttempt(engine.transportId, measurements)
            val failure = measurements.lastOrNull()?.failure
            // Success needs every stage measured with no failure; a failure at the second stage
            // leaves two measurements and skips this branch.
            if (failure == null && measurements.size == MeasurementStage.entries.size) {
                try {
                    ensurePublicationAllowed(generationAtStart, attempt)
                } catch (cancellation: CancellationException) {
                    try {
                        withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { engine.stop() } }
                        ownedEngine = null
                    } catch (cleanup: Throwable) {
                        cleanupRequired = true
                        cancellation.addSuppressed(cleanup)
                    }
                    throw cancellation
                } catch (validationFailure: Throwable) {
                    return blockAfterCleanupFailureOrUnknown(
                        engine,
                        attempts.dropLast(1),
                        measurements,
                        validationFailure,
                    )
                }
                // The engine stays owned after success so the next disconnect or connect stops it.
                return OrchestratorResult(OrchestratorState.Connected, engine.transportId, attempts)
            }
            try {
                // The engine failed a stage and is stopped before any fallback.
                withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { engine.stop() } }
            } catch (cleanup: Throwable) {
                cleanupRequired = true
                // No transport is selected after an ambiguous cleanup. Keep the engine for a later disconnect instead of failing open.
                return OrchestratorResult(OrchestratorState.BlockedUnknown, attempts = attempts)
            }
            ownedEngine = null
            currentCoroutineContext().ensureActive()
            // A security-fatal failure blocks with BlockedSecurity and an unlisted failure blocks
            // as unknown; only a retryable one, such as DnsFailure on AWG, moves on to the REALITY
            // engine.
            when (failure) {
                in securityFatalFailures -> return OrchestratorResult(OrchestratorState.BlockedSecurity, attempts = attempts)
                !in networkRetryableFailures -> return OrchestratorResult(OrchestratorState.BlockedUnknown, attempts = attempts)
                else -> Unit
            }
        }
        // Reached only when every candidate failed with a retryable network failure.
        return OrchestratorResult(OrchestratorState.BlockedNoTransport, attempts = attempts)
    }

    private suspend fun ensurePublicationAllowed(
        generationAtStart: Long,
        attempt: AtomicReference<AttemptTerminal>,
    ) {
        // Captured before the lock because currentCoroutineContext suspends, while ensureActive on
        // the stored context can run inside synchronized.
        val context = currentCoroutineContext()
        beforeConnectedValidation()
        synchronized(publicationLock) {
            context.ensureActive()
            // Any disconnect since the generation was captured, or one still running, rules out
            // publishing Connected.
            if (disconnectGeneration != generationAtStart || disconnectInProgress) {
                attempt.compareAndSet(AttemptTerminal.Pending, AttemptTerminal.Disconnected)
                throw CancellationException("Disconnect won before Connected validation")
            }
        }
        // A disconnect that marked the attempt first makes the commit fail.
        afterConnectedValidationBeforeCommit()
        if (!attempt.compareAndSet(AttemptTerminal.Pending, AttemptTerminal.Connected)) {
            throw CancellationException("Disconnect won before Connected commit")
        }
    }

    // Stops the engine under the cleanup timeout, keeps ownership and sets cleanupRequired if that
    // stop fails, and reports BlockedUnknown with this engine's partial measurements appended to
    // the earlier attempts.
    private suspend fun blockAfterCleanupFailureOrUnknown(
        engine: TransportEngine,
        attempts: List<TransportAttempt>,
        measurements: List<StageMeasurement>,
        failure: Throwable,
    ): OrchestratorResult {
        try {
            withContext(NonCancellable) { withTimeout(cleanupTimeoutMillis) { engine.stop() } }
            ownedEngine = null
        } catch (cleanup: Throwable) {
            cleanupRequired = true
            // Preserve the underlying failure while retaining engine ownership for a later bounded disconnect attempt.
            failure.addSuppressed(cleanup)
        }
        return OrchestratorResult(
            state = OrchestratorState.BlockedUnknown,
            attempts = attempts + TransportAttempt(engine.transportId, measurements),
        )
    }

    private companion object {
        /**
         * With these defaults each stage may take up to 15 seconds and each stop up to 5 seconds.
         */
        const val DEFAULT_MEASUREMENT_TIMEOUT_MS = 15_000L
        const val DEFAULT_CLEANUP_TIMEOUT_MS = 5_000L
        /**
         * Failures that let connectLocked try the next candidate engine.
         */
        val networkRetryableFailures = setOf(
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
         * Failures that stop all fallback and return BlockedSecurity.
         */
        val securityFatalFailures = setOf(
            TransportFailure.AuthenticationRejected,
            TransportFailure.ProfileSignatureInvalid,
            TransportFailure.KeystoreError,
        )
    }
}
