/*
 * Runs at most one AWG tunnel at a time on a duplicate of a shared TUN descriptor, driving a
 * native bridge through an integer handle. Start, verify and stop all hold one mutex, so they
 * never interleave, and a non-null handle means a tunnel is up. Start builds settings from the
 * profile and a private key and passes the duplicate to native code. It then checks the config and
 * protects two sockets, tearing down if any check fails. Stop clears the handle only once the
 * native config reads back blank.
 */
package com.privavio.app.data.transport

import com.privavio.domain.transport.MeasurementStage
import com.privavio.domain.transport.TransportFailure
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AwgSharedTunTransportEngine(
    private val native: AwgNativeBridge,
    private val fdDuplicator: TunFdDuplicator,
    private val secretProvider: AwgPrivateSecretProvider,
    private val serializer: AwgVerifiedProfileSerializer,
    private val socketProtector: (Int) -> Boolean,
    private val interfaceName: String,
    private val uapiPath: String,
    private val pathVerifier: suspend (MeasurementStage) -> TransportFailure? = { null },
) : SharedTunTransportEngine {
    override val kind = SharedTunTransportKind.Awg

    private val operation = Mutex()
    private var handle: Int? = null

    init {
        // Names must be 1 to 32 letters, digits, underscores, dots or hyphens; anything else
        // throws at construction.
        require(interfaceName.matches(ifaceNameRegex))
        require(uapiPath.isNotBlank())
    }

    override suspend fun start(profile: VerifiedTransportProfile, tun: SharedTun): Boolean = operation.withLock {
        // A second start is refused while a handle exists, as are descriptors 0 to 2.
        if (handle != null || !tun.isOpen || tun.fileDescriptor < 3) return@withLock false
        val duplicate = runCatching { fdDuplicator.duplicate(tun.fileDescriptor) }.getOrElse { return@withLock false }
        var duplicateOwnedByNative = false
        runCatching {
            val privateKey = secretProvider.privateKey()
            if (privateKey.isBlank()) {
                runCatching { duplicate.close() }
                return@withLock false
            }
            val settings = serializer.serialize(profile, privateKey)
            if (settings.isBlank()) {
                runCatching { duplicate.close() }
                return@withLock false
            }
            val nextHandle = native.turnOn(interfaceName, duplicate.fd, settings, uapiPath)
            if (nextHandle < 0) {
                runCatching { duplicate.close() }
                return@withLock false
            }
            handle = nextHandle
            // Once turnOn succeeds, the flag keeps the failure path below from closing the
            // duplicate.
            duplicate.detach()
            duplicateOwnedByNative = true
            val verifiedConfig = native.getConfig(nextHandle)
            if (verifiedConfig.isNullOrBlank()) {
                // Teardown calls stopCurrentLocked directly because the lock is already held, and
                // the coroutine Mutex is not reentrant.
                stopCurrentLocked()
                return@withLock false
            }
            val v4 = native.socketV4(nextHandle)
            val v6 = native.socketV6(nextHandle)
            // Both sockets must exist and be protected; any single failure tears the tunnel down.
            if (v4 < 0 || v6 < 0 || !socketProtector(v4) || !socketProtector(v6)) {
                stopCurrentLocked()
                return@withLock false
            }
            true
        }.getOrElse {
            if (!duplicateOwnedByNative) runCatching { duplicate.close() }
            false
        }
    }

    override suspend fun verify(stage: MeasurementStage): TransportFailure? = operation.withLock {
        val current = handle ?: return@withLock TransportFailure.Unknown
        runCatching {
            native.getConfig(current)?.takeIf { it.isNotBlank() } ?: return@withLock TransportFailure.Unknown
            pathVerifier.invoke(stage)
        }.getOrDefault(TransportFailure.Unknown)
    }

    override suspend fun stop(): Boolean = stopAndConfirm()

    suspend fun stopAndConfirm(): Boolean = operation.withLock { stopCurrentLocked() }

    private fun stopCurrentLocked(): Boolean {
        // With no handle there is nothing to stop, so stopping counts as confirmed.
        val current = handle ?: return true
        return runCatching {
            native.turnOff(current)
            // A non-blank config after turnOff, or any throw, leaves the cleanup unconfirmed.
            if (!native.getConfig(current).isNullOrBlank()) return@runCatching false
            handle = null
            true
        }.getOrDefault(false)
    }

    private companion object {
        val ifaceNameRegex = Regex("^[A-Za-z0-9_.-]{1,32}$")
    }
}
