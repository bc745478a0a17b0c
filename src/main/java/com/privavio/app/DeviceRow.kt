/*
 * Immutable data for one device entry: its id, text fields and two flags.
 */
package com.privavio.app

data class DeviceRow(
    val id: Long,
    val name: String,
    val platform: String,
    val statusLabel: String,
    val subtitle: String,
    val isThisDevice: Boolean,
    val canRevoke: Boolean,
)
