/*
 * Severity levels that the connection presentations attach to each connection state.
 */
package com.privavio.domain

enum class KonnSemanticStatus {
    Neutral,
    Info,
    Success,
    Warning,
    Error,
}
