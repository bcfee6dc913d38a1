package com.ralritro.app.data

import kotlinx.serialization.Serializable

/** A saved desktop you can tether to. */
@Serializable
data class Computer(
    val id: String,
    val label: String,
    val host: String,
    val sshPort: Int = 22,
    val username: String,
    val authType: AuthType = AuthType.KEY,
    /** Port the remote agent listens on. */
    val agentPort: Int = 8765,
    /** Alias of the private key used for this computer, if any. */
    val keyAlias: String? = null,
)
