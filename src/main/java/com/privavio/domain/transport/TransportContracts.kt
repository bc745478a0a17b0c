/*
 * Snapshots a collection: toList copies it, then the wrapper blocks mutation.
 */
package com.privavio.domain.transport

import java.util.Collections

internal fun <T> Collection<T>.immutableSnapshot(): List<T> = Collections.unmodifiableList(toList())
