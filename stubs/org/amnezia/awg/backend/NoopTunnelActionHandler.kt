// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: the backend's handler for tunnel actions, which does nothing.
package org.amnezia.awg.backend

class NoopTunnelActionHandler
