/*
 * Exposes the repository's downAndConfirm call as a suspending function that returns its result.
 */
package com.privavio.app.data

class DownAndConfirmRef(private val repository: AmneziaWgVpnRepository) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = repository.downAndConfirm()
}
