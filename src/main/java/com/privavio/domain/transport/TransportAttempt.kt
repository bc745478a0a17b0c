/*
 * Groups the stage measurements for one transport ID into a read-only copy.
 */
package com.privavio.domain.transport

class TransportAttempt(
    val transportId: String,
    measurements: Collection<StageMeasurement>
) {
    val measurements: List<StageMeasurement> = measurements.immutableSnapshot()
}
