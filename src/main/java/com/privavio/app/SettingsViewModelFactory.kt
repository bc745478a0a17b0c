/*
 * Builds SettingsViewModel for ViewModelProvider with the application context, so the view model
 * never holds an Activity.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingsViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class makes require throw IllegalArgumentException.
        require(modelClass.isAssignableFrom(SettingsViewModel::class.java))
        return SettingsViewModel(context.applicationContext) as T
    }
}
