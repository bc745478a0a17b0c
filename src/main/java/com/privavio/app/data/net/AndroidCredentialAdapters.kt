package com.privavio.app.data.net

import android.content.Context

private const val V2_PREFS_FILE = "privavio_secure_credentials_v2"

/**
 * Only the application context reaches the process-wide vault.
 */
fun createCredentialVault(context: Context): CredentialVault =
    ProcessCredentialVault.get(context.applicationContext)
