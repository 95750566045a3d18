/*
 * Dialog that shows an editable report text, prefilled with the constructor message, and submits
 * it against userId through ServerAPI. Close dismisses at once. Submit dismisses on success or
 * when userId is null. On failure it shows the error and leaves the dialog open.
 */
package net.zalriza.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI

class ReportDialog(private val message: String? = null, private val userId: Int? = null) : DialogFragment() {

    private lateinit var reportEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_report, null)
        builder.setView(view)

        reportEditText = view.findViewById(R.id.et_report_text)
        reportEditText.setText(this.message)
        view.findViewById<ImageButton>(R.id.button_close).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.button_submit).setOnClickListener { reportUser() }

        return builder.create()
    }

    private fun reportUser() {
        // Without a target id nothing is sent, and the dialog closes after a generic toast.
        if (userId == null) {
            NotificationsManager.showToast("Bad request", requireActivity(), false)
            dismiss()
            return
        }

        // The first argument is the fixed value 4, and the text sent is whatever is in the field
        // at submit time, not the original message.
        ServerAPI.shared.reportUser(4, userId, reportEditText.text.toString(), object : APICallback<Any> {
            // There is no dismiss here, so the typed text stays and the user can submit again.
            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, requireActivity())
            }

            override fun onSuccess(data: Any?) {
                NotificationsManager.showToast("User reported", requireActivity(), false)
                dismiss()
            }
        })
    }
}
