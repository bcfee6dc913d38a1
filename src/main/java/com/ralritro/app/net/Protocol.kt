package com.ralritro.app.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The agent's JSON protocol: text frames of objects whose field "t" is the type. */
object Protocol {
    /** Fields this app does not know are skipped, so a newer agent still talks to it. */
    val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): JsonElement = json.parseToJsonElement(raw)
}
