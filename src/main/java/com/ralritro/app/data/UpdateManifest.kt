package com.ralritro.app.data

import kotlinx.serialization.Serializable

/** Opis najnovije verzije koji server ažuriranja nudi (manifest.json). */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int = 1,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String = "",
)
