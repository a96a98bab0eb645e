/*
 * Shows a label over an editable field and hands the field's edits to a callback as whole strings.
 * State is pushed in with setText, and user edits come back through the text-changed listener.
 * Because setText skips equal text, that round trip ends instead of looping. Setting a click
 * listener turns the field into a trigger for a picker.
 */
package a2z.Mobile.BaseMultiEvent.components

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** A label above a text field. */
class TextInputComponent(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val label = TextView(context)
    private val input = EditText(context)
    val text: String get() = input.text.toString()

    /**
     * The label is child 0 and the field is child 1; tests find them by these positions.
     */
    init {
        orientation = VERTICAL
        addView(label)
        addView(input)
    }

    fun setLabel(label: String) { this.label.text = label }

    /** An unchanged text is skipped, so a rebind neither moves the cursor nor calls the listener again. */
    fun setText(text: String) { if (text != this.text) input.setText(text) }

    /** The type's flags apply to a text field. */
    fun setInputType(type: Int) { input.inputType = InputType.TYPE_CLASS_TEXT or type }

    fun setMinLines(lines: Int) { input.minLines = lines }

    fun setInputEnabled(enabled: Boolean) { input.isEnabled = enabled }

    /**
     * Each call adds another watcher rather than replacing the last one, and the watcher also
     * fires for changes made from code.
     */
    fun setOnTextChangedListener(listener: (String) -> Unit) = input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) = listener(s.toString())
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })

    /** A field with a click listener opens a picker: a click on it reaches the listener instead of typing. */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        input.isFocusable = false
        input.setOnClickListener { performClick() }
    }
}
