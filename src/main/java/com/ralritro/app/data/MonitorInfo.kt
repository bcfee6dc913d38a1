/*
 * Serializable record of a monitor's index, name, size and position; decoding requires only index.
 */
package com.ralritro.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MonitorInfo(
    val index: Int,
    val name: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val x: Int = 0,
    val y: Int = 0
)
