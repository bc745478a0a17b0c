/*
 * Holds connection measurements; latency and quality default to null, while session time, byte
 * counters and sample lists default to zero or empty.
 */
package com.privavio.domain

data class KonnConnectionMetrics(
    val latencyMs: Int? = null,
    val routeQualityPercent: Int? = null,
    val sessionSeconds: Long = 0,
    val downloadedBytes: Long = 0,
    val uploadedBytes: Long = 0,
    val latencySamples: List<Float> = emptyList(),
    val qualitySamples: List<Float> = emptyList(),
)
