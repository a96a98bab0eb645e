/*
 * Loads event.properties from the classpath once, at construction, and answers lookups by key,
 * giving null for a missing key.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.data.store

import java.util.Properties

/** The current event's data by key, from the data file event.properties. */
class DataStore {
    private val values = Properties().apply { DataStore::class.java.getResourceAsStream("/event.properties")!!.use { load(it) } }

    fun getString(key: String): String? = values.getProperty(key)
}
