/*
 * Uses the id's decimal text as a DataStore key; a missing entry gives an empty string.
 */
package a2z.Mobile.BaseMultiEvent.utils.v2

import a2z.Mobile.BaseMultiEvent.utils.ServiceLocator

/** The event's string table: a text by its numeric id. */
object StringResolver {
    fun get(id: Int) = ServiceLocator.get().dataStore().getString(id.toString()) ?: ""
}
