package com.ralritro.app.data

/** The port + password to connect at. */
data class VncStarted(val port: Int, val password: String)
