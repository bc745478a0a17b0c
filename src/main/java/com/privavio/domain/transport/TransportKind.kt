/*
 * Enumerates the two transport kinds an engine can report.
 */
package com.privavio.domain.transport

enum class TransportKind { AmneziaWg, VlessReality }
