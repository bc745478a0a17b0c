/*
 * Lists what access needs first: nothing, authentication, or provisioning.
 */
package com.privavio.domain

enum class KonnAccessRequirement {
    None,
    AuthenticationRequired,
    ProvisioningRequired,
}
