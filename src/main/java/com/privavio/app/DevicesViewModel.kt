/*
 * Drives a device-management screen by loading the account's devices from the API, mapping each to
 * a display row and running a two-step revoke flow: request, then confirm or dismiss. Every change
 * goes through one MutableStateFlow that is updated with copy() and exposed read-only as state.
 * Revocation is handed to a coordinator with three callbacks: disconnect the local VPN, revoke on
 * the server and clear the stored device identity. A successful revoke calls load() again, while a
 * failed one only sets an error message.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privavio.app.data.net.ApiException
import com.privavio.app.data.net.DeviceSummary
import com.privavio.app.data.net.PrivaVioApiClient
import com.privavio.app.data.net.SecureCredentialStore
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnVpnRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DevicesViewModel(
    context: Context,
    private val vpnRepository: KonnVpnRepository,
) : ViewModel() {
    private val credentials = SecureCredentialStore(context)
    private val api = PrivaVioApiClient(credentials)
    /**
     * disconnectSelf reports success only if the repository's current state reads Disconnected
     * right after disconnect() returns.
     */
    private val revocationCoordinator = DeviceRevocationCoordinator(
        disconnectSelf = {
            vpnRepository.disconnect()
            vpnRepository.state.value.connectionState == KonnConnectionState.Disconnected
        },
        revokeRemote = api::revokeDevice,
        clearLocalIdentity = credentials::clearDeviceIdentity,
    )

    private val mutableState = MutableStateFlow(DevicesUiState())
    val state: StateFlow<DevicesUiState> = mutableState.asStateFlow()

    fun load() {
        // Clears any earlier load or revoke error before fetching, while the previous device list
        // stays visible.
        mutableState.value = mutableState.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            try {
                val devices = api.getDevices()
                // The stored device id is read at mapping time, so the row marked as this device
                // follows the current stored identity.
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    devices = devices.map { it.toRow(credentials.deviceId) },
                )
            } catch (_: ApiException) {
                // Failures change only isLoading and errorMessage, so the previously loaded
                // devices remain in state.
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    errorMessage = LOAD_FAILED_MESSAGE,
                )
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    errorMessage = LOAD_FAILED_MESSAGE,
                )
            }
        }
    }

    fun requestRevoke(device: DeviceRow) {
        mutableState.value = mutableState.value.copy(pendingRevoke = device)
    }

    fun dismissRevoke() {
        mutableState.value = mutableState.value.copy(pendingRevoke = null)
    }

    fun confirmRevoke() {
        // Does nothing when no revoke is pending.
        val target = mutableState.value.pendingRevoke ?: return
        // Clears the pending device before the coroutine starts, so a repeated confirm finds null
        // and returns early.
        mutableState.value = mutableState.value.copy(pendingRevoke = null)
        viewModelScope.launch {
            val revoked = revocationCoordinator.revoke(
                deviceId = target.id,
                isThisDevice = target.isThisDevice,
            )
            if (revoked) {
                // Re-fetch so the list reflects the revocation.
                load()
            } else {
                // A failed revoke leaves the list and isLoading untouched and only shows the
                // message.
                mutableState.value = mutableState.value.copy(errorMessage = REVOKE_FAILED_MESSAGE)
            }
        }
    }

    /**
     * The status checks run in order, so a revoked device whose provisioningState is "completed"
     * shows "Revoked". When thisDeviceId is null, no row is marked as this device. The enrolment
     * text uses the first ten characters of createdAt, or the whole string if it is shorter.
     */
    private fun DeviceSummary.toRow(thisDeviceId: Long?): DeviceRow = DeviceRow(
        id = id,
        name = name,
        platform = platform,
        statusLabel = when {
            revokedAt != null -> "Revoked"
            provisioningState == "completed" -> "Active"
            provisioningState == "failed" -> "Provisioning failed"
            else -> "Pending"
        },
        subtitle = if (thisDeviceId != null && id == thisDeviceId) {
            "This device"
        } else {
            "Enrolled " + createdAt.take(10)
        },
        isThisDevice = thisDeviceId != null && id == thisDeviceId,
        canRevoke = revokedAt == null,
    )

    private companion object {
        const val LOAD_FAILED_MESSAGE =
            "Could not load your devices. Check your connection and try again."
        const val REVOKE_FAILED_MESSAGE = "Could not revoke this device. Try again."
    }
}
