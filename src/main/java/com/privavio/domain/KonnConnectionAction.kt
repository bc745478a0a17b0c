/*
 * Names four connection actions: connect, cancel, disconnect and retry.
 */
package com.privavio.domain

enum class KonnConnectionAction {
    Connect,
    Cancel,
    Disconnect,
    Retry,
}
