/*
 * Turns a handshake duration into the first metrics sample: the latency is clamped, scored through
 * a stepped table, and each value starts a one-element sample list.
 */
package com.privavio.app.data

import com.privavio.domain.KonnConnectionMetrics

/**
 * Builds the first metrics sample from the measured handshake duration,
 * clamped to a sane latency range.
 */
class ConnectionMetricPolicy {

    fun initial(handshakeDurationMillis: Long): KonnConnectionMetrics {
        // For example, a 0 ms handshake becomes 1 ms and 90_000 ms becomes 60_000, so toInt cannot
        // overflow.
        val latencyMillis = handshakeDurationMillis
            .coerceIn(MIN_LATENCY_MILLIS, MAX_LATENCY_MILLIS)
            .toInt()
        val qualityScore = qualityForLatency(latencyMillis)

        return KonnConnectionMetrics(
            latencyMs = latencyMillis,
            routeQualityPercent = qualityScore,
            latencySamples = listOf(latencyMillis.toFloat()),
            qualitySamples = listOf(qualityScore.toFloat()),
        )
    }

    fun qualityForLatency(latencyMs: Int): Int =
        when {
            // For example, 200 ms fails this branch but meets the next, scoring 90.
            latencyMs <= 150 -> 100
            latencyMs <= 300 -> 90
            latencyMs <= 600 -> 75
            else -> 50
        }

    private companion object {
        const val MIN_LATENCY_MILLIS = 1L
        const val MAX_LATENCY_MILLIS = 60_000L
    }
}
