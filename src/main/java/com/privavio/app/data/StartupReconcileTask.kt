/*
 * Invokes the repository's startup reconciler as a suspending function value.
 */
package com.privavio.app.data

class StartupReconcileTask(private val repository: AmneziaWgVpnRepository) : suspend () -> Unit {
    override suspend operator fun invoke() {
        repository.startupReconciler.reconcile()
    }
}
