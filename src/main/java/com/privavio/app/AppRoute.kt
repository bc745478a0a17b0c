/*
 * Defines the four app routes: Login, Home, Devices and Settings.
 */
package com.privavio.app

enum class AppRoute {
    Login,
    Home,
    Devices,
    Settings,
}
