package com.ralritro.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows one instance per file per process, so the delegate keeps the single one for
 * "updates".
 */
private val Context.updateDataStore: DataStore<Preferences> by preferencesDataStore("updates")

private val SKIPPED = PreferencesKeys.intKey("skipped_version_code")

private val LAST_CHECK = PreferencesKeys.longKey("last_check_at")
