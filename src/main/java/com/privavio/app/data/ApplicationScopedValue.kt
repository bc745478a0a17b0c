/*
 * Builds the value on first get with double-checked locking, so concurrent callers share one
 * instance.
 */
package com.privavio.app.data

internal class ApplicationScopedValue<T : Any>(private val factory: () -> T) {
    @Volatile
    private var instance: T? = null

    fun get(): T =
        instance ?: synchronized(this) {
            instance ?: factory().also { instance = it }
        }
}
