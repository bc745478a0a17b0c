/*
 * Contract for protecting a socket descriptor given as a Long, where true means it was protected.
 */
package com.privavio.app.data.xray

interface XrayDialerController {
    fun protectFd(fd: Long): Boolean
}
