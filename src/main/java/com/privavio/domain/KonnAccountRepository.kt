/*
 * An empty interface that declares no members for implementers to provide.
 */
package com.privavio.domain

interface KonnAccountRepository
