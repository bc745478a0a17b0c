/*
 * Transport kinds an engine reports; each has a matching Connected state.
 */
package com.privavio.app.data.transport

enum class SharedTunTransportKind {
    Awg,
    Reality,
}
