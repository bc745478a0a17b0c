/*
 * Builds a P-256 signature verifier for transport profiles from one embedded Base64 SPKI public
 * key, registered under a fixed key identifier.
 */
package com.privavio.app.data.transport

import java.util.Base64

/** Profile verifier built from the public key compiled into the app. */
internal object InstalledTransportProfileTrust {
    private const val KEY_ID = "673b59708becee70952da408ee61b92476b84a97b38710e80170b9eeddcb1aa1"
    private const val SPKI =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqhCt6qucNT17OUcJhOU+zUIDLoEVNs1aBGfihTQhxGvqGaitPnlIjEfTkm4H7Q9wqe8XY0GNgN/TusKVhiOA7g=="

    /**
     * Decodes the key again on each call and maps the identifier to its raw bytes.
     */
    fun verifier(): SignedTransportProfileVerifier =
        P256SignedTransportProfileVerifier(
            mapOf(KEY_ID to Base64.getDecoder().decode(SPKI)),
        )
}
