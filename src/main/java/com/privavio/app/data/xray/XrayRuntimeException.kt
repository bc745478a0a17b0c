/*
 * Failure type for the Xray runtime, and code that catches IllegalStateException also catches it.
 */
package com.privavio.app.data.xray

class XrayRuntimeException(message: String) : IllegalStateException(message)
