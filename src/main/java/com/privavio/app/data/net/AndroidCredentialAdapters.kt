/*
 * Returns the vault from ProcessCredentialVault.get, always passing the application context.
 */
package com.privavio.app.data.net

import android.content.Context

fun createCredentialVault(context: Context): CredentialVault =
    ProcessCredentialVault.get(context.applicationContext)
