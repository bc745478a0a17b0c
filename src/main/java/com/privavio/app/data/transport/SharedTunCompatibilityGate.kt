/*
 * Single read-only flag saying whether shared tun use is supported.
 */
package com.privavio.app.data.transport

interface SharedTunCompatibilityGate {
    val isSupported: Boolean
}
