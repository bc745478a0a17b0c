// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which the package registry does not
// serve: thrown when a key is not a Base64 encoding of exactly 32 bytes.
package org.amnezia.awg.crypto

class KeyFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)
