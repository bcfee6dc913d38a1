package com.ralritro.app.update

import android.content.Context
import java.io.File

/** Preuzeti APK-ovi stoje u cacheDir/updates, gde ih Updater.cleanStale traži. */
object ApkFile {
    fun fileFor(context: Context, versionName: String): File =
        File(context.cacheDir, "updates").apply { mkdirs() }.let { File(it, "app-$versionName.apk") }
}
