/*
 * Exposes the repository's state to the UI and turns connection actions into repository calls on
 * the view model's coroutine scope. Connect and Retry first pass the current state's allows check,
 * then run as one tracked job, so a new attempt cancels the one before it. Cancel and Disconnect
 * stop that job before launching the repository call. The other methods pass straight through to
 * the repository.
 */
package com.privavio.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privavio.domain.KonnConnectionAction
import com.privavio.domain.KonnHomeState
import com.privavio.domain.KonnVpnRepository
import com.privavio.domain.allows
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: KonnVpnRepository
) : ViewModel() {

    val state: StateFlow<KonnHomeState> = repository.state
    private var connectionJob: Job? = null

    fun perform(action: KonnConnectionAction) {
        // Only Connect and Retry are checked here; Cancel and Disconnect always go through. For
        // example, a Retry the current state does not allow returns without touching the running
        // job.
        if (action in setOf(KonnConnectionAction.Connect, KonnConnectionAction.Retry)
            && !repository.state.value.allows(action)
        ) return

        when (action) {
            KonnConnectionAction.Connect,
            KonnConnectionAction.Retry -> {
                connectionJob?.cancel()
                connectionJob = viewModelScope.launch {
                    if (action == KonnConnectionAction.Connect) repository.connect()
                    else repository.retry()
                }
            }
            KonnConnectionAction.Cancel -> {
                // Cancelling the coroutine first means a connect still in progress cannot finish
                // after cancel() or disconnect() has been requested.
                connectionJob?.cancel()
                connectionJob = null
                viewModelScope.launch { repository.cancel() }
            }
            KonnConnectionAction.Disconnect -> {
                connectionJob?.cancel()
                connectionJob = null
                viewModelScope.launch { repository.disconnect() }
            }
        }
    }

    fun setSmartRoute(enabled: Boolean) {
        repository.setSmartRoute(enabled)
    }

    fun refreshServerCatalog() {
        viewModelScope.launch { repository.refreshServerCatalog() }
    }

    fun selectServer(serverId: String?) {
        repository.selectServer(serverId)
    }

    fun refreshAccessState() {
        repository.refreshAccessState()
    }
}
