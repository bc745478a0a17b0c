/*
 * Value holder for one device; the generated equals compares all four fields.
 */
package com.privavio.designsystem.components

data class KonnDeviceUi(
    val name: String,
    val type: String,
    val status: String,
    val online: Boolean,
)
