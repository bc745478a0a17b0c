// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: a named tunnel as the backend sees it.
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    fun isIpv4ResolutionPreferred(): Boolean

    fun isMetered(): Boolean

    enum class State {
        DOWN,
        UP,
    }
}
