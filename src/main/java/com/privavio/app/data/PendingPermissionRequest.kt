/*
 * Holds a payload of any type with a Long id; equality compares both.
 */
package com.privavio.app.data

data class PendingPermissionRequest<T>(
    val id: Long,
    val payload: T,
)
