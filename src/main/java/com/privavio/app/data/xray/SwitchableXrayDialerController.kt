/*
 * Holds at most one socket protector and forwards descriptor protection to it, refusing when none
 * is attached; attach replaces any binding, while detach clears only a binding whose owner is the
 * caller, compared by identity.
 */
package com.privavio.app.data.xray

import java.util.concurrent.atomic.AtomicReference

class SwitchableXrayDialerController : XrayDialerController {
    private val binding = AtomicReference<Binding?>(null)

    fun attach(owner: Any, protector: AndroidSocketProtector) {
        binding.set(Binding(owner, protector))
    }

    fun detach(owner: Any) {
        // Only clears the binding if it still belongs to the given owner.
        while (true) {
            val current = binding.get() ?: return
            if (current.owner !== owner || binding.compareAndSet(current, null)) return
        }
    }

    override fun protectFd(fd: Long): Boolean {
        // A descriptor such as -1 or 2^31 cannot fit in an Int, so it returns false instead of
        // being truncated.
        if (fd !in 0..Int.MAX_VALUE.toLong()) return false
        val current = binding.get() ?: return false
        // A protector that throws counts as a refusal.
        return runCatching { current.protector.protect(fd.toInt()) }.getOrDefault(false)
    }

    private data class Binding(
        val owner: Any,
        val protector: AndroidSocketProtector,
    )
}
