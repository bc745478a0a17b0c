/*
 * Builds DevicesViewModel with the application context, not the caller's context. require throws
 * IllegalArgumentException when any other ViewModel class is requested, before the unchecked cast
 * runs.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.privavio.domain.KonnVpnRepository

@Suppress("UNCHECKED_CAST")
class DevicesViewModelFactory(
    private val context: Context,
    private val repository: KonnVpnRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(DevicesViewModel::class.java))
        return DevicesViewModel(context.applicationContext, repository) as T
    }
}
