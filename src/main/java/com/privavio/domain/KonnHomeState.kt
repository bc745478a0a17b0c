/*
 * Gathers connection state, access requirement, server selection, catalog loading status and
 * error, metrics, smart-route flag and error text into one immutable value; every field has a
 * default, so KonnHomeState() starts disconnected with no server chosen.
 */
package com.privavio.domain

data class KonnHomeState(
    val connectionState: KonnConnectionState = KonnConnectionState.Disconnected,
    val accessRequirement: KonnAccessRequirement = KonnAccessRequirement.None,
    val selectedServer: KonnServerSummary? = null,
    val serverCatalog: List<KonnVpnServer> = emptyList(),
    val selectedServerId: String? = null,
    val isServerCatalogLoading: Boolean = false,
    val serverCatalogError: String? = null,
    val metrics: KonnConnectionMetrics = KonnConnectionMetrics(),
    val smartRouteEnabled: Boolean = false,
    val errorMessage: String? = null,
)
