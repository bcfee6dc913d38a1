/*
 * Enumerates two authentication kinds, a password or a key.
 */
package com.ralritro.app.data

enum class AuthType { PASSWORD, KEY }
