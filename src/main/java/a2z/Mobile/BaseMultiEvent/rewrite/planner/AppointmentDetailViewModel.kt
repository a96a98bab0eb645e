/*
 * Holds the appointment being edited and publishes it as AppointmentState, while one-off messages
 * and the exit signal go out separately through events. load picks a stored or a new appointment
 * once per config, and the setters replace it with edited copies. Both load and save record the
 * last stored copy, so unsaved changes are found by comparing against it.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.planner

import a2z.Mobile.BaseMultiEvent.rewrite.data.v2.Appointment
import a2z.Mobile.BaseMultiEvent.utils.ServiceLocator
import a2z.Mobile.Event5388.R
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.text.format.DateUtils
import java.util.Date

class AppointmentDetailViewModel(application: Application) : AndroidViewModel(application) {
    object ExitEvent

    /**
     * Always starts with a value and never expects null, so readers can skip null checks.
     */
    class StateData(state: AppointmentState) : MutableLiveData<AppointmentState>() {
        init { value = state }
        override fun getValue(): AppointmentState = super.getValue()!!
    }

    private val repository = ServiceLocator.get().eventRepository()
    /**
     * Null until the first load; the state's exhibitor email is taken from it.
     */
    private var config: AppointmentDetailFragment.Config? = null
    /** The appointment as loaded or last saved. */
    private var saved = newAppointment(AppointmentDetailFragment.Config())
    private val state = StateData(AppointmentState(saved, null))
    private val events = MutableLiveData<Any>()

    fun state() = state
    /** Messages (String) and ExitEvent. */
    fun events(): LiveData<Any> = events

    /** A config already loaded is not loaded again, so unsaved edits stay. */
    fun load(config: AppointmentDetailFragment.Config) {
        if (config == this.config) return
        this.config = config
        // An id with no stored row also falls back to a new appointment.
        show(config.apptId?.let { repository.getAppointment(it) } ?: newAppointment(config))
    }

    fun setTitle(title: String) = update(appointment().copy(title = title))

    fun setNotes(notes: String) = update(appointment().copy(notes = notes))

    /** The end moves with the start, keeping the appointment's length. */
    fun setStartDate(start: Date) = with(appointment()) { update(copy(startTime = start, endTime = Date(start.time + endTime.time - startTime.time))) }

    fun setEndDate(end: Date) = update(appointment().copy(endTime = end))

    /**
     * Uses data class equality, so edits that are undone by hand count as unchanged.
     */
    fun hasUnsavedChanges() = appointment() != saved

    /** Stores a new or changed appointment and closes the screen; a blank title is refused. */
    fun save() {
        val appointment = appointment()
        // message returns Unit, so this returns early without storing or exiting.
        if (appointment.title.isNullOrBlank()) return message(R.string.appointment_title_missing)
        // show also makes the stored copy the saved baseline, so hasUnsavedChanges is false
        // afterwards.
        if (appointment.id == null) show(appointment.copy(id = repository.insertAppointment(appointment)))
        else show(appointment.also { repository.updateAppointment(it) })
        message(R.string.appointment_saved)
        events.value = ExitEvent
    }

    fun delete() {
        // A new appointment has no row, so nothing is removed; no event is sent either way.
        appointment().id?.let { repository.deleteAppointment(it) }
    }

    /** Starts inside the current event's dates and lasts an hour. */
    private fun newAppointment(config: AppointmentDetailFragment.Config): Appointment {
        val event = repository.getCurrentEvent()
        // Before the event this gives the event's start, and after it the event's end, so an
        // appointment opened after the event ends an hour past the event's end.
        val start = System.currentTimeMillis().coerceIn(event.startDate.time, event.endDate.time)
        return Appointment(null, config.externalTitle ?: "", "", config.boothId, Date(start), Date(start + DateUtils.HOUR_IN_MILLIS))
    }

    private fun appointment() = state.value.appointment()

    private fun show(appointment: Appointment) {
        saved = appointment
        update(appointment)
    }

    private fun update(appointment: Appointment) {
        state.value = AppointmentState(appointment, config?.exhibitorEmail)
    }

    private fun message(id: Int) {
        events.value = getApplication<Application>().getString(id)
    }
}
