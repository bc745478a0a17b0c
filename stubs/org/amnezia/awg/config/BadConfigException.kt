// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: thrown by the config builders for a value they cannot accept.
package org.amnezia.awg.config

class BadConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)
