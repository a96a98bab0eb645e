/*
 * Gathers the form's generated view ids in one place, so tests can name each input field.
 */
package a2z.Mobile.BaseMultiEvent

import a2z.Mobile.Event5388.R

object ResourceIds {
    object ViewIds {
        val titleInput = R.id.titleInput
        val noteInput = R.id.noteInput
        val dateInput = R.id.dateInput
        val startTime = R.id.startTime
        val endTime = R.id.endTime
    }
}
