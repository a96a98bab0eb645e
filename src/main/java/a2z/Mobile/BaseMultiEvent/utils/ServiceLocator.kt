/*
 * Builds one DataStore and one EventRepository per application and hands them out process-wide.
 */
package a2z.Mobile.BaseMultiEvent.utils

import a2z.Mobile.BaseMultiEvent.rewrite.data.store.DataStore
import a2z.Mobile.BaseMultiEvent.rewrite.data.v2.EventRepository
import android.content.Context

/** The app's services, set up by the launcher activity before its fragments are created. */
class ServiceLocator private constructor(private val context: Context) {
    private val dataStore = DataStore()
    private val eventRepository = EventRepository(context, dataStore)

    fun dataStore() = dataStore
    fun eventRepository() = eventRepository

    companion object {
        private var instance: ServiceLocator? = null

        /** Kept while the application stays the same. */
        fun init(context: Context) {
            // The first call, or a different application context, builds a fresh locator, so the
            // DataStore reloads and a new repository is opened.
            if (instance?.context != context.applicationContext) instance = ServiceLocator(context.applicationContext)
        }

        /**
         * Throws if init has not run yet.
         */
        fun get() = instance!!
    }
}
