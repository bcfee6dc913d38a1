/*
 * Keeps the saved computer list as one JSON string under a single preferences key, exposing it as
 * a flow and rewriting the whole list on each change. Callers pass the current list to upsert or
 * remove, which build a new list and hand it to save.
 */
package com.ralritro.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One DataStore instance per file per process, so the delegate keeps the single one. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("computers")

private val KEY = stringPreferencesKey("computers")

/** Persists the computer list as JSON in a dedicated DataStore. */
class ComputerStore(private val context: Context) {
    val computers: Flow<List<Computer>> = context.dataStore.data.map { prefs ->
        prefs[KEY]?.let {
            // JSON that can't be decoded gives an empty list instead of an error, as does a
            // missing key.
            runCatching { Json.decodeFromString(ListSerializer(Computer.serializer()), it) }
                .getOrDefault(emptyList())
        } ?: emptyList()
    }

    suspend fun save(list: List<Computer>) {
        context.dataStore.edit {
            it[KEY] =
                Json.encodeToString(ListSerializer(Computer.serializer()), list)
        }
    }

    // Drops any entry with the same id and appends the new one, so an edited computer moves to the
    // end.
    suspend fun upsert(existing: List<Computer>, computer: Computer) =
        save(existing.filterNot { it.id == computer.id } + computer)

    suspend fun remove(existing: List<Computer>, id: String) = save(existing.filterNot { it.id == id })
}
