package com.privavio.app.data.xray

/** Keeps one socket's traffic outside the VPN; the result says whether that worked. */
interface AndroidSocketProtector {
    fun protect(fd: Int): Boolean
}
