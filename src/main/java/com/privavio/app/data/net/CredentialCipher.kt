/*
 * Contract for turning a field's plaintext into a string envelope and back again.
 */
package com.privavio.app.data.net

interface CredentialCipher {
    fun encrypt(field: CredentialField, plaintext: String): String
    fun decrypt(field: CredentialField, envelope: String): String
}
