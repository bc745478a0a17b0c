/*
 * Bundles three display strings: a title, a message and an action label.
 */
package com.privavio.domain

data class KonnAccessRequirementPresentation(
    val title: String,
    val message: String,
    val actionLabel: String,
)
