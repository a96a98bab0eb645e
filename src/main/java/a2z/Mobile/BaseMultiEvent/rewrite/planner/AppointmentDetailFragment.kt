/*
 * Shows and edits a single appointment. The fragment inflates a form, sends title, notes, date and
 * time edits to AppointmentDetailViewModel, and redraws the form each time the view model's state
 * emits. Its Config comes from the "config" fragment argument and is passed to the view model's
 * load on every resume. bindAppointment keeps selectedDateStart and selectedDateEnd in step with
 * the state; the pickers, email and calendar actions read those fields, so a state must have been
 * bound before they run. View model events either show a toast or finish the activity.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.planner

import a2z.Mobile.BaseMultiEvent.ResourceIds.ViewIds
import a2z.Mobile.BaseMultiEvent.components.TextInputComponent
import a2z.Mobile.BaseMultiEvent.rewrite.data.store.DataStore
import a2z.Mobile.BaseMultiEvent.rewrite.data.v2.EventRepository
import a2z.Mobile.BaseMultiEvent.utils.ServiceLocator
import a2z.Mobile.BaseMultiEvent.utils.v2.FragmentUtils
import a2z.Mobile.BaseMultiEvent.utils.v2.StringResolver
import a2z.Mobile.Event5388.R
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.CalendarContract
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.Toast
import kotlinx.android.parcel.Parcelize
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AppointmentDetailFragment : Fragment(), DatePickerDialog.OnDateSetListener {
    /**
     * Both dependencies are fetched from ServiceLocator when the fragment is constructed, not when
     * its view is created.
     */
    private val eventRepository: EventRepository = ServiceLocator.get().eventRepository()
    private val dataStore : DataStore = ServiceLocator.get().dataStore()
    private lateinit var viewModel: AppointmentDetailViewModel
    private var optionsMenu: Menu? = null
    /**
     * Assigned only in bindAppointment. Since it is lateinit, reading it in a picker, sendEmail or
     * addToCalendar before the first state is bound throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedDateStart : Date
    private lateinit var selectedDateEnd : Date

    /**
     * Without a "config" argument this returns a Config whose four fields are all null.
     */
    private fun config(): Config {
        return FragmentUtils.getArgument<Config>(this, "config") ?: Config()
    }

    @Parcelize
    data class Config(val apptId: Int? = null,
                      val boothId: Int? = null,
                      val externalTitle: String? = null,
                      val exhibitorEmail: String? = null) : Parcelable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view model is scoped to this fragment, so it outlives configuration changes that
        // recreate the view.
        viewModel = ViewModelProviders.of(this).get(AppointmentDetailViewModel::class.java)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_appointment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextInputComponent>(ViewIds.titleInput).setLabel(StringResolver.get(6498))
        view.findViewById<TextInputComponent>(ViewIds.noteInput).setLabel(StringResolver.get(6497))
        view.findViewById<TextInputComponent>(ViewIds.dateInput).setLabel(StringResolver.get(6190))


        val startTime = view.findViewById<TextInputComponent>(ViewIds.startTime)
        startTime.setLabel(getString(R.string.appointment_start_time_label))

        val endTime = view.findViewById<TextInputComponent>(ViewIds.endTime)
        endTime.setLabel(getString(R.string.appointment_end_time_label))


        // Each keystroke in title or notes is pushed to the view model, which is what
        // hasUnsavedChanges later reflects.
        view.findViewById<TextInputComponent>(ViewIds.titleInput).setOnTextChangedListener { s -> viewModel.setTitle(s)}
        view.findViewById<TextInputComponent>(ViewIds.noteInput).setOnTextChangedListener{ s -> viewModel.setNotes(s) }


        view.findViewById<TextInputComponent>(ViewIds.noteInput).setInputType(
            InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        view.findViewById<TextInputComponent>(ViewIds.noteInput).setMinLines(3)


        view.findViewById<TextInputComponent>(ViewIds.dateInput).setOnClickListener {
            showDatePicker()
        }

        // Each time picker starts from the currently bound time. Its result goes to setStartDate
        // or setEndDate, and the form updates through the state binder.
        view.findViewById<TextInputComponent>(ViewIds.startTime).setOnClickListener{
            showTimePicker(selectedDateStart){s -> viewModel.setStartDate(s)}
        }

        view.findViewById<TextInputComponent>(ViewIds.endTime).setOnClickListener{
            showTimePicker(selectedDateEnd){s -> viewModel.setEndDate(s)}
        }

        with(viewModel) {
            // bindAppointment runs for every state emission, tied to the view lifecycle owner
            // rather than the fragment. Events that are neither a String nor an ExitEvent are
            // ignored.
            FragmentUtils.attachBinder(state(), viewLifecycleOwner) { bindAppointment(it) }
            events().observe(viewLifecycleOwner) {
                    if(it is String){
                        Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
                    }else{
                        if(it is AppointmentDetailViewModel.ExitEvent){
                            activity?.finish()
                        }
                    }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume means state is rebuilt from config after returning from the
        // email or calendar app.
        viewModel.load(config())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_appointment_detail, menu)

        optionsMenu = menu

        // The state is read synchronously, so the menu reflects whatever value the view model
        // holds at this moment.
        val state = viewModel.state().value

        val deleteItem = menu.findItem(R.id.action_delete)
        // New appointments have nothing to delete, so the delete action is hidden.
        deleteItem?.isVisible = !state.isNew()

        val emailExhibitorItem = menu.findItem(R.id.action_email_exhibitor)
        // Only the email item is refreshed later in bindAppointment; delete visibility is decided
        // just here.
        emailExhibitorItem.isVisible = !state.exhibitorEmail().isNullOrBlank()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Home with unsaved changes is consumed and routed to the exit dialog; otherwise the default
     * navigation handles it.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when(item?.itemId) {
        android.R.id.home -> {
            if(viewModel.hasUnsavedChanges()) {
                showExitDialog()
                true
            } else super.onOptionsItemSelected(item)
        }
        R.id.action_save -> {
            save()
            true
        }
        R.id.action_delete -> {
            showDeleteDialog()
            true
        }
        R.id.action_add_to_calendar -> {
            addToCalendar()
            true
        }
        R.id.action_email_exhibitor -> {
            sendEmail()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun sendEmail() {
        val state = viewModel.state().value

        val email = state.exhibitorEmail()
        // A blank but non-null address still reaches this branch; the menu item is what hides the
        // action in that case.
        if(email != null) {
            val intent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a bare mailto: URI limits choosers to email apps; the recipient
            // goes in EXTRA_EMAIL as an array.
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.meeting_request_email_subject_1, dataStore.getString("AppName")))
            // Uses the bound start time and formats date plus time in the device's locale, unlike
            // the fixed US formats in bindAppointment.
            val date = DateUtils.formatDateTime(activity, selectedDateStart.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            val baseInfo = getString(R.string.meeting_request_email_body_1, date)
            // Notes are read from the field's current text, so unsaved edits are included.
            val customMessage = getString(R.string.meeting_request_email_notes_label, view!!.findViewById<TextInputComponent>(ViewIds.noteInput).text)
            intent.putExtra(Intent.EXTRA_TEXT, "$baseInfo $customMessage")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // ACTION_SENDTO throws ActivityNotFoundException when no installed app can handle
                // it.
                Snackbar.make(view!!, "Could not find an email app", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun addToCalendar() {
        // ACTION_INSERT on the Events URI opens a calendar app's new-event screen prefilled with
        // these extras; the begin and end times are epoch milliseconds.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.data = CalendarContract.Events.CONTENT_URI
        intent.putExtra(CalendarContract.Events.TITLE, view!!.findViewById<TextInputComponent>(ViewIds.titleInput).text)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, view!!.findViewById<TextInputComponent>(ViewIds.noteInput).text)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, selectedDateStart.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, selectedDateEnd.time)


        try{
            startActivity(intent)
        }catch(e: ActivityNotFoundException){
            Snackbar.make(view!!, StringResolver.get(6482), Snackbar.LENGTH_SHORT).show()
        }



    }

    /**
     * Save and exit calls onBackPressed right after save() returns, without waiting for any
     * result. Cancel only dismisses, and the other button leaves without saving.
     */
    private fun showExitDialog() {
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.appointment_exit_message))
            .setPositiveButton(getString(R.string.appointment_save_and_exit)) { _, _ ->
                save()
                activity?.onBackPressed()
            }
            .setNeutralButton(getString(R.string.cancel_label), null)
            .setNegativeButton(getString(R.string.appointment_exit)) { _, _ ->
                activity?.onBackPressed()
            }
            .create()
            .show()
    }

    private fun save() {
        viewModel.save()
    }

    private fun showDeleteDialog() {
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.appointment_delete_confirmation))
            .setPositiveButton(getString(R.string.appointment_delete_positive)) { _, _ ->
                viewModel.delete()
                // Navigation happens immediately after delete() is called, in the same order as in
                // the exit dialog.
                activity?.onBackPressed()
            }
            .setNegativeButton(getString(R.string.appointment_delete_negative), null)
            .show()
    }

    /**
     * Writes every state field into the form and records the start and end times that the pickers
     * and outgoing intents rely on.
     */
    private fun bindAppointment(state: AppointmentState) {
        view!!.findViewById<TextInputComponent>(ViewIds.titleInput).setText(state.appointment().title ?: "")
        view!!.findViewById<TextInputComponent>(ViewIds.noteInput).setText(state.appointment().notes ?: "")


        val boothId = state.appointment().boothId


        // The title can only be edited when the appointment is not tied to a booth
        view!!.findViewById<TextInputComponent>(ViewIds.titleInput).setInputEnabled(boothId == null)


        // Follows the device's 24-hour setting, so 14:05 shows as "14:05" or as "2:05 PM".
        val timePattern = if(DateFormat.is24HourFormat(activity)) "H:mm" else "h:mm a"
        val timeFormat = SimpleDateFormat(timePattern, Locale.US)
        val datePattern = "EEEE, MMMM d"
        // Locale.US fixes the day and month names to English, as in "Tuesday, March 5".
        val dateFormat = SimpleDateFormat(datePattern, Locale.US)

        // The date field is built from startTime only; endTime contributes only its time of day to
        // the end field.
        val dateString = dateFormat.format(state.appointment().startTime)
        view!!.findViewById<TextInputComponent>(ViewIds.dateInput).setText(dateString)

        val startTimeString = timeFormat.format(state.appointment().startTime)
        view!!.findViewById<TextInputComponent>(ViewIds.startTime).setText(startTimeString)

        val endTimeString = timeFormat.format(state.appointment().endTime)
        view!!.findViewById<TextInputComponent>(ViewIds.endTime).setText(endTimeString)

        selectedDateStart = state.appointment().startTime
        selectedDateEnd = state.appointment().endTime


        // Whenever the state changes the option menu may change as a result
        optionsMenu?.let {
            val emailExhibitorItem = it.findItem(R.id.action_email_exhibitor)
            emailExhibitorItem?.isVisible = !state.exhibitorEmail().isNullOrBlank()
        }



    }

    /**
     * The fragment itself is the OnDateSetListener, so the chosen day arrives in onDateSet.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDateStart

        val dialog = DatePickerDialog(
            activity!!, this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )


        // Selection is limited to the current event's start and end dates, read again from the
        // repository each time the dialog opens.
        dialog.datePicker.minDate = eventRepository.getCurrentEvent().startDate.time

        dialog.datePicker.maxDate = eventRepository.getCurrentEvent().endDate.time

        dialog.show()
    }

    /**
     * Only hour and minute are replaced, so seconds and the day stay as they were. For example,
     * 10:30 on a given day becomes 14:15 on that same day when 14:15 is picked.
     */
    private fun showTimePicker(date : Date, callback: ((Date) -> Unit)) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val dialog = TimePickerDialog(
            activity!!,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                callback(calendar.time)
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(activity)
        )
        dialog.show()
    }

    /**
     * The start keeps its time of day and takes the picked day. Both DatePicker and Calendar.MONTH
     * count months from zero, so monthOfYear is passed through unchanged. The end time is not
     * changed here.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDateStart
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        viewModel.setStartDate(calendar.time)
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
