/*
 * Maps access requirements and connection states to user-facing text, actions and a semantic
 * status, checks a server choice, and decides which actions the home state permits. Both
 * presentation mappings are `when` expressions, so they must stay exhaustive and a new state value
 * needs a new branch to compile. validateServerSelection returns null for a null id and throws
 * InvalidServerSelectionException when the id matches no available server or matches more than
 * one. allows lets Cancel and Disconnect through even while an access requirement blocks other
 * actions.
 */
package com.privavio.domain

/**
 * None yields null, meaning nothing needs presenting; each of the other two requirements returns
 * its own title, message and action label.
 */
fun KonnAccessRequirement.presentation(): KonnAccessRequirementPresentation? =
    when (this) {
        KonnAccessRequirement.None -> null
        KonnAccessRequirement.AuthenticationRequired -> KonnAccessRequirementPresentation(
            title = "Sign in required",
            message = "Authenticate before starting a secure connection.",
            actionLabel = "Sign in",
        )
        KonnAccessRequirement.ProvisioningRequired -> KonnAccessRequirementPresentation(
            title = "Provisioning required",
            message = "Enroll this device before starting a secure connection.",
            actionLabel = "Start enrollment",
        )
    }

/**
 * Only Connecting and Reconnecting are busy, and both offer Cancel as the primary action; they
 * differ only in label and in Info versus Warning status, while Error offers Retry.
 */
fun KonnConnectionState.presentation(): KonnConnectionPresentation =
    when (this) {
        KonnConnectionState.Disconnected -> {
            KonnConnectionPresentation(
                label = "Disconnected",
                primaryAction = KonnConnectionAction.Connect,
                actionLabel = "Connect",
                semanticStatus = KonnSemanticStatus.Neutral,
                busy = false,
            )
        }
        KonnConnectionState.Connecting -> {
            KonnConnectionPresentation(
                label = "Connecting",
                primaryAction = KonnConnectionAction.Cancel,
                actionLabel = "Cancel",
                semanticStatus = KonnSemanticStatus.Info,
                busy = true,
            )
        }
        KonnConnectionState.Connected -> {
            KonnConnectionPresentation(
                label = "Connected",
                primaryAction = KonnConnectionAction.Disconnect,
                actionLabel = "Disconnect",
                semanticStatus = KonnSemanticStatus.Success,
                busy = false,
            )
        }
        KonnConnectionState.Reconnecting -> {
            KonnConnectionPresentation(
                label = "Reconnecting",
                primaryAction = KonnConnectionAction.Cancel,
                actionLabel = "Cancel",
                semanticStatus = KonnSemanticStatus.Warning,
                busy = true,
            )
        }
        KonnConnectionState.Error -> {
            KonnConnectionPresentation(
                label = "Connection error",
                primaryAction = KonnConnectionAction.Retry,
                actionLabel = "Retry",
                semanticStatus = KonnSemanticStatus.Error,
                busy = false,
            )
        }
    }

// The selection is valid only when exactly one available server carries the id.
fun validateServerSelection(
    serverId: String?,
    servers: List<KonnVpnServer>,
): String? = serverId?.let { id ->
    servers.singleOrNull { server -> server.id == id && server.available }?.id
        ?: throw InvalidServerSelectionException(id)
}

/**
 * With no access requirement, every action passes; otherwise only Cancel and Disconnect do, so
 * Connect under AuthenticationRequired gives false and Disconnect gives true.
 */
fun KonnHomeState.allows(action: KonnConnectionAction): Boolean =
    accessRequirement == KonnAccessRequirement.None ||
        action == KonnConnectionAction.Cancel ||
        action == KonnConnectionAction.Disconnect
