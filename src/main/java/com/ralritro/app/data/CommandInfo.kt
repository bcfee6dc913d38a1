/*
 * Serializable command record whose label falls back to its id, with confirm and builtin false
 * unless set.
 */
package com.ralritro.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommandInfo(
    val id: String,
    val label: String = id,
    val confirm: Boolean = false,
    val builtin: Boolean = false,
)
