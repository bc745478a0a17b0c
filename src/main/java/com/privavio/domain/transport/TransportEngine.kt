/*
 * Describes an engine with an identity, a kind and a security level that measures a profile stage
 * by stage and can be stopped.
 */
package com.privavio.domain.transport

interface TransportEngine {
    val transportId: String
    val kind: TransportKind
    val security: TransportSecurity
    suspend fun measure(profile: TransportProfile, stage: MeasurementStage): StageMeasurement
    suspend fun stop()
}
