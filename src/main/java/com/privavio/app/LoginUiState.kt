/*
 * Holds the login form's inputs, submission progress, optional error text and authentication
 * result.
 */
package com.privavio.app

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val isAuthenticated: Boolean = false
)
