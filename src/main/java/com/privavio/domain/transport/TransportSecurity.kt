/*
 * Enumerates whether an engine's transport is encrypted or cleartext.
 */
package com.privavio.domain.transport

enum class TransportSecurity { Encrypted, Cleartext }
