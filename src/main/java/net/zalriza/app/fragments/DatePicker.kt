package net.zalriza.app.fragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

class DatePicker : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity receives the picked date; the picker opens at 1980-01-01
        return DatePickerDialog(activity,
                                activity as DatePickerDialog.OnDateSetListener, 1980, 0, 1)
    }
}
