/*
 * Enumerates outcome states: one connected state and three blocked states.
 */
package com.privavio.domain.transport

enum class OrchestratorState { Connected, BlockedNoTransport, BlockedSecurity, BlockedUnknown }
