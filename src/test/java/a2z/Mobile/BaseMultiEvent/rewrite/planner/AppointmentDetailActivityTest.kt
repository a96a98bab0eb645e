/*
 * Robolectric tests that drive the appointment screen through its views, menu and dialogs, then
 * check the view model's state and the database. Each test starts the activity with an optional
 * Config extra, acts on fields by their view ids, and reads results back through the same
 * ServiceLocator the activity uses. The helpers idle the main looper after each action, so posted
 * work and dialog results settle before the asserts run.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.planner

import a2z.Mobile.BaseMultiEvent.ResourceIds.ViewIds
import a2z.Mobile.BaseMultiEvent.rewrite.data.v2.Appointment
import a2z.Mobile.BaseMultiEvent.rewrite.planner.AppointmentDetailFragment.Config
import a2z.Mobile.BaseMultiEvent.utils.ServiceLocator
import a2z.Mobile.Event5388.R
import android.R.id.button1
import android.R.id.button2
import android.R.id.button3
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.EXTRA_EVENT_END_TIME
import android.provider.CalendarContract.Events
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.text.format.DateUtils.HOUR_IN_MILLIS
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppointmentDetailActivityTest {
    private lateinit var controller: ActivityController<AppointmentDetailActivity>
    private val activity get() = controller.get()
    private val title = ViewIds.titleInput
    private val notes = ViewIds.noteInput

    /**
     * Without a config no extra is sent, as for a plain new appointment; setup runs the activity
     * through create, start and resume.
     */
    private fun start(config: Config? = null) {
        val intent = Intent(Intent.ACTION_MAIN).apply { if (config != null) putExtra("config", config) }
        controller = Robolectric.buildActivity(AppointmentDetailActivity::class.java, intent).setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Child 0 is a field's label and child 1 is its input, in the order TextInputComponent adds
     * them.
     */
    private fun field(id: Int, child: Int = 1) = activity.findViewById<ViewGroup>(id).getChildAt(child) as TextView
    /**
     * Only a trailing " AM" is removed, so morning times compare as bare clock text such as 9:30.
     */
    private fun text(id: Int, child: Int = 1) = field(id, child).text.toString().removeSuffix(" AM")
    private fun shown(item: Int) = shadowOf(activity).optionsMenu.findItem(item).isVisible
    private fun click(item: Int) = shadowOf(activity).clickMenuItem(item).also { idle() }
    /**
     * Returns the picker or dialog that the click opened.
     */
    private fun clickField(id: Int) = field(id).performClick().let { getLatestDialog() }
    /** Clicks a dialog's button: button1 positive, button2 negative, button3 neutral. */
    private fun press(button: Int) = getLatestDialog().findViewById<View>(button).performClick().also { idle() }
    private fun snackbar() = activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
    /**
     * Calling init with the test's application reuses the activity's locator, so both share one
     * database; each new test's application makes init build a new locator.
     */
    private fun repository() = ServiceLocator.run { init(RuntimeEnvironment.getApplication()); get().eventRepository() }
    /**
     * The first fragment is the form, and its view model holds the appointment being edited.
     */
    private fun state() = ViewModelProviders.of(activity.supportFragmentManager.fragments[0])
        .get(AppointmentDetailViewModel::class.java).state().value.appointment()
    /**
     * Stores an hour-long appointment at the event's start and returns its id, which is 1 in an
     * empty database.
     */
    private fun store() = repository().getCurrentEvent().startDate.let {
        repository().insertAppointment(Appointment(null, "Demo", "Bring samples", null, it, Date(it.time + HOUR_IN_MILLIS)))
    }

    /**
     * A new appointment has a blank title, starts inside the event, and hides both delete and
     * exhibitor email.
     */
    @Test fun opensNewAppointment() {
        start()
        assertEquals(listOf("Title", "Notes", "Date", "Start time", "End time"),
            listOf(title, notes, ViewIds.dateInput, ViewIds.startTime, ViewIds.endTime).map { text(it, 0) })
        assertEquals("", text(title))
        val event = repository().getCurrentEvent()
        assertTrue(state().startTime.time in event.startDate.time..event.endDate.time && state().endTime > state().startTime)
        assertFalse(shown(R.id.action_delete) || shown(R.id.action_email_exhibitor))
    }

    /**
     * An outside title locks the title field, and an exhibitor address shows the email action.
     */
    @Test fun opensBoothAppointment() {
        start(Config(boothId = 12, externalTitle = "Meet Acme", exhibitorEmail = "sales@acme.test"))
        assertEquals("Meet Acme", text(title))
        assertFalse(field(title).isEnabled)
        assertTrue(shown(R.id.action_email_exhibitor))
    }

    /**
     * store places the appointment at the event's start, which the formatted date and time fields
     * show.
     */
    @Test fun opensStoredAppointment() {
        start(Config(apptId = store()))
        assertEquals(listOf("Demo", "Bring samples", "Tuesday, May 4", "8:00", "9:00"),
            listOf(title, notes, ViewIds.dateInput, ViewIds.startTime, ViewIds.endTime).map(::text))
        assertTrue(shown(R.id.action_delete))
    }

    /**
     * Putting the cursor after Lun and appending ch leaves it at 5 only if the echoed state does
     * not rewrite the field; the text must also survive pause and resume.
     */
    @Test fun typingReachesViewModelUndisturbedAndSurvivesResume() {
        start()
        (field(title) as EditText).run { setText("Lun"); setSelection(3); append("ch") }
        field(notes).setText("Table 4")
        assertEquals(listOf("Lunch", "Table 4"), listOf(state().title, state().notes))
        assertEquals(5, field(title).selectionEnd)
        controller.pause().resume()
        assertEquals("Lunch", text(title))
    }

    /**
     * The picker's bounds are the event's first and last instants.
     */
    @Test fun picksDateInsideEvent() {
        start()
        val picker = clickField(ViewIds.dateInput) as DatePickerDialog
        val event = repository().getCurrentEvent()
        assertEquals(listOf(event.startDate.time, event.endDate.time), listOf(picker.datePicker.minDate, picker.datePicker.maxDate))
        // Months count from zero, so 4 is the fifth month; the day picked is two days after the
        // event's first day.
        picker.updateDate(2027, 4, 6)
        press(button1)
        assertEquals("Thursday, May 6", text(ViewIds.dateInput))
        // The time of day and the one-hour length stay, so the start moves exactly two days.
        val start = event.startDate.time + 2 * DAY_IN_MILLIS
        assertEquals(listOf(start, start + HOUR_IN_MILLIS), listOf(state().startTime.time, state().endTime.time))
    }

    /**
     * The start is set first because setting it also moves the end; 9:30 to 11:05 is 95 minutes.
     */
    @Test fun picksTimes() {
        start()
        (clickField(ViewIds.startTime) as TimePickerDialog).run { updateTime(9, 30); press(button1) }
        (clickField(ViewIds.endTime) as TimePickerDialog).run { updateTime(11, 5); press(button1) }
        assertEquals(listOf("9:30", "11:05"), listOf(ViewIds.startTime, ViewIds.endTime).map(::text))
        assertEquals(95, (state().endTime.time - state().startTime.time) / MINUTE_IN_MILLIS)
    }

    /**
     * A blank title shows a toast and keeps the screen open; once a title is typed, the first
     * insert gets id 1.
     */
    @Test fun savesNewAppointmentButRefusesBlankTitle() {
        start()
        click(R.id.action_save)
        assertEquals("Please enter a title", getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        field(title).setText("Coffee")
        click(R.id.action_save)
        assertEquals("Appointment saved", getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals("Coffee", repository().getAppointment(1)?.title)
    }

    /**
     * Reopening id 1 shows the new title and no row 2 exists, so save updated the row rather than
     * inserting a new one.
     */
    @Test fun savesChangesToStoredAppointment() {
        start(Config(apptId = store()))
        field(title).setText("Demo 2")
        click(R.id.action_save)
        start(Config(apptId = 1))
        assertEquals("Demo 2", text(title))
        assertNull(repository().getAppointment(2))
    }

    /**
     * button2 cancels the confirmation and leaves both the row and the screen; button1 deletes and
     * closes.
     */
    @Test fun deletesOnlyAfterConfirmation() {
        start(Config(apptId = store()))
        click(R.id.action_delete)
        press(button2)
        assertFalse(repository().getAppointment(1) == null || activity.isFinishing)
        click(R.id.action_delete)
        press(button1)
        assertNull(repository().getAppointment(1))
        assertTrue(activity.isFinishing)
    }

    /**
     * Up closes at once when nothing changed. With a typed title, the neutral button stays on the
     * screen, the negative one leaves without storing, and the positive one saves before closing.
     */
    @Test fun upAsksOnlyWithUnsavedChanges() {
        start()
        click(android.R.id.home)
        assertTrue(activity.isFinishing)
        start()
        field(title).setText("Lunch")
        click(android.R.id.home)
        press(button3)
        assertFalse(activity.isFinishing)
        click(android.R.id.home)
        press(button2)
        assertTrue(activity.isFinishing)
        assertNull(repository().getAppointment(1))
        start()
        field(title).setText("Lunch")
        click(android.R.id.home)
        press(button1)
        assertTrue(activity.isFinishing)
        assertEquals("Lunch", repository().getAppointment(1)?.title)
    }

    /**
     * The calendar insert intent carries the title, the notes and the state's start and end
     * millis. checkActivities(true) lets only installed activities resolve, so the second click
     * finds no calendar app and shows a snackbar.
     */
    @Test fun addsToCalendar() {
        start()
        field(title).setText("Lunch")
        field(notes).setText("Table 4")
        click(R.id.action_add_to_calendar)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_INSERT, "Lunch", "Table 4"), listOf(intent.action,
            intent.getStringExtra(Events.TITLE), intent.getStringExtra(Events.DESCRIPTION)))
        assertEquals(listOf(state().startTime.time, state().endTime.time), listOf(EXTRA_EVENT_BEGIN_TIME, EXTRA_EVENT_END_TIME).map { intent.getLongExtra(it, 0) })
        shadowOf(activity.application).checkActivities(true)
        click(R.id.action_add_to_calendar)
        assertEquals("No calendar app found", snackbar())
    }

    /**
     * The mail intent uses a bare mailto: address with the exhibitor in EXTRA_EMAIL, and its body
     * mentions the date and ends with the notes. After checkActivities(true) no mail app resolves,
     * so the second click shows the snackbar.
     */
    @Test fun emailsExhibitor() {
        start(Config(boothId = 12, externalTitle = "Meet Acme", exhibitorEmail = "sales@acme.test"))
        field(notes).setText("Pricing")
        click(R.id.action_email_exhibitor)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "sales@acme.test"),
            listOf(intent.action, intent.dataString, intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0]))
        assertEquals("Meeting request from Expo Planner", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.let { it.contains("May 4") && it.endsWith("Notes: Pricing") })
        shadowOf(activity.application).checkActivities(true)
        click(R.id.action_email_exhibitor)
        assertEquals("Could not find an email app", snackbar())
    }
}
