/*
 * Fallback choices for a transport profile, each with a fixed integer wireValue.
 */
package com.privavio.app.data.transport

enum class TransportFallbackPolicy(val wireValue: Int) {
    AwgOnly(0),
    AwgThenVlessReality(1),
}
