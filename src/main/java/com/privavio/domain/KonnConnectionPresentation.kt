/*
 * Bundles a label, one primary action with its label text, a semantic status and busy flag.
 */
package com.privavio.domain

data class KonnConnectionPresentation(
    val label: String,
    val primaryAction: KonnConnectionAction,
    val actionLabel: String,
    val semanticStatus: KonnSemanticStatus,
    val busy: Boolean,
)
