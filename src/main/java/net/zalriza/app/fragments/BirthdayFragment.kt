/*
 * Shows a birthday field that cannot be typed into. Tapping it opens the date picker, whose result
 * goes to the host activity, and the activity must then push the text back through `setDate`.
 */
package net.zalriza.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import net.zalriza.app.R
import net.zalriza.app.consts.Tags

class BirthdayFragment : Fragment() {

    private lateinit var birthdayET: EditText

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_birthday, container, false)
        birthdayET = view?.findViewById(R.id.birthday_et)!!
        // With no key listener, text can only be set from code.
        birthdayET.keyListener = null
        birthdayET.requestFocus()
        birthdayET.setOnClickListener {
            val datePicker = DatePicker()
            // DatePicker is a framework DialogFragment, so it needs the activity's framework
            // fragment manager.
            datePicker.show(activity?.fragmentManager, Tags.DATE_PICKER)
        }
        return view
    }

    /**
     * Callable only after onCreateView, or the lateinit field throws.
     */
    fun setDate(date: String) {
        birthdayET.setText(date)
    }
}
