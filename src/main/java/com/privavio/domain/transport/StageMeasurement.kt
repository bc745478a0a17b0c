/*
 * Holds one stage result with an optional failure and a duration that defaults to zero.
 */
package com.privavio.domain.transport

data class StageMeasurement(
    val stage: MeasurementStage,
    val failure: TransportFailure? = null,
    val durationMillis: Long = 0
)
