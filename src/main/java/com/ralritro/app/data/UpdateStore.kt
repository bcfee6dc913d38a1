package com.ralritro.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * DataStore allows one instance per file per process, so the delegate keeps the single one for
 * "updates".
 */
private val Context.updateDataStore: DataStore<Preferences> by preferencesDataStore("updates")

private val SKIPPED = intPreferencesKey("skipped_version_code")

private val LAST_CHECK = longPreferencesKey("last_check_at")

/** Kada je poslednja provera ažuriranja uspela i koju verziju je korisnik preskočio. */
class UpdateStore(private val context: Context) {
    /** Zero when no check has succeeded yet. */
    suspend fun lastCheckAt(): Long = context.updateDataStore.data.first()[LAST_CHECK] ?: 0L

    suspend fun markChecked() {
        context.updateDataStore.edit { it[LAST_CHECK] = System.currentTimeMillis() }
    }

    /** Zero when no version was skipped. */
    suspend fun skippedVersionCode(): Int = context.updateDataStore.data.first()[SKIPPED] ?: 0

    suspend fun skipVersion(versionCode: Int) {
        context.updateDataStore.edit { it[SKIPPED] = versionCode }
    }
}
