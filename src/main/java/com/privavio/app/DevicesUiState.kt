package com.privavio.app

/**
 * isLoading starts true, so the first state shows progress before any load finishes.
 */
data class DevicesUiState(
    val isLoading: Boolean = true,
    val devices: List<DeviceRow> = emptyList(),
    val errorMessage: String? = null,
    /** The device awaiting revoke confirmation; null when none is pending. */
    val pendingRevoke: DeviceRow? = null,
)
