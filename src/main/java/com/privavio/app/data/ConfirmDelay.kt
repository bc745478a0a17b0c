/*
 * Suspends the caller for 100 milliseconds each time it is invoked.
 */
package com.privavio.app.data

import kotlinx.coroutines.delay

class ConfirmDelay : suspend () -> Unit {
    override suspend fun invoke() {
        delay(100)
    }
}
