/*
 * Immutable snapshot published on every change; isNew holds until the repository assigns an id.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.planner

import a2z.Mobile.BaseMultiEvent.rewrite.data.v2.Appointment

/** What the appointment form shows: the appointment and the exhibitor's address, if any. */
class AppointmentState(private val appointment: Appointment, private val exhibitorEmail: String?) {
    fun appointment() = appointment
    fun exhibitorEmail() = exhibitorEmail
    fun isNew() = appointment.id == null
}
