/*
 * Enumerates the fallback modes a profile can select; profiles default to AwgOnly.
 */
package com.privavio.domain.transport

enum class TransportFallbackMode { AwgOnly, AwgThenVlessReality }
