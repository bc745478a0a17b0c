/*
 * Builds HomeViewModel instances that share one repository.
 */
package com.privavio.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.privavio.domain.KonnVpnRepository

class HomeViewModelFactory(
    private val repository: KonnVpnRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless HomeViewModel can be assigned to the requested
        // class, which guards the unchecked cast below.
        require(modelClass.isAssignableFrom(HomeViewModel::class.java))
        return HomeViewModel(repository) as T
    }
}
