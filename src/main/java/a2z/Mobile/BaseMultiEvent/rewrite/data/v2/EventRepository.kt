/*
 * Reads the current event's dates from the DataStore and keeps appointments in a SQLite table.
 * Times are stored as epoch milliseconds and read back as Date objects. A null id marks an
 * appointment not yet inserted, and insert returns the id the database assigned.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.data.v2

import a2z.Mobile.BaseMultiEvent.rewrite.data.store.DataStore
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Event(val startDate: Date, val endDate: Date)

data class Appointment(val id: Int?, val title: String?, val notes: String?, val boothId: Int?, val startTime: Date, val endTime: Date)

/** The current event, and the planner's appointments in the app's own database. */
class EventRepository(context: Context, private val dataStore: DataStore) : SQLiteOpenHelper(context, "planner.db", null, 1) {
    fun getCurrentEvent(): Event {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // Both keys must hold text in the pattern above, or this throws; SimpleDateFormat reads
        // the text in the device's default time zone.
        return Event(format.parse(dataStore.getString("EventStart")!!)!!, format.parse(dataStore.getString("EventEnd")!!)!!)
    }

    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE appointment (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "title TEXT, notes TEXT, booth_id INTEGER, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getAppointment(id: Int) = readableDatabase.rawQuery("SELECT id, title, notes, booth_id, start_time, end_time " +
        "FROM appointment WHERE id = ?", arrayOf(id.toString())).use {
        // No row gives null; a stored null booth_id stays null, where getInt alone would turn it
        // into 0.
        if (!it.moveToFirst()) null
        else Appointment(it.getInt(0), it.getString(1), it.getString(2), if (it.isNull(3)) null else it.getInt(3), Date(it.getLong(4)), Date(it.getLong(5)))
    }

    /**
     * insertOrThrow throws on failure instead of returning -1; the row id is narrowed to Int.
     */
    fun insertAppointment(appointment: Appointment) = writableDatabase.insertOrThrow("appointment", null, values(appointment)).toInt()

    fun updateAppointment(appointment: Appointment) = writableDatabase.update("appointment", values(appointment), "id = ?", arrayOf(appointment.id.toString()))

    fun deleteAppointment(id: Int) = writableDatabase.delete("appointment", "id = ?", arrayOf(id.toString()))

    /**
     * The id is left out, so an insert lets the database assign it and an update keeps the row's
     * own id.
     */
    private fun values(appointment: Appointment) = ContentValues().apply {
        put("title", appointment.title)
        put("notes", appointment.notes)
        put("booth_id", appointment.boothId)
        put("start_time", appointment.startTime.time)
        put("end_time", appointment.endTime.time)
    }
}
