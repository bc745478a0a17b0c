/*
 * Declares a repository interface with no members for implementers to provide.
 */
package com.privavio.domain

interface KonnDeviceRepository
