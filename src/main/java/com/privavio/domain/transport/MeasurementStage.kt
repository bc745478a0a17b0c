/*
 * Lists the stages a transport measurement can report, in declared order.
 */
package com.privavio.domain.transport

enum class MeasurementStage { EndpointResolved, TransportEstablished, PeerAuthenticated, DataPathVerified, EgressVerified }
