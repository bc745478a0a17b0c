/*
 * Builds LoginViewModel for ViewModelProvider from the application context, which outlives any
 * Activity.
 */
package com.privavio.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LoginViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any other requested class.
        require(modelClass.isAssignableFrom(LoginViewModel::class.java))
        return LoginViewModel(context.applicationContext) as T
    }
}
