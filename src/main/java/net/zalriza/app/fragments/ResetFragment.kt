/*
 * Asks for an email, checks its format and hands it to the hosting activity. onCreate casts that
 * activity to ResetFragmentListener, so a host without the interface throws ClassCastException.
 */
package net.zalriza.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.utils.isEmailValid

class ResetFragment : Fragment() {

    interface ResetFragmentListener {
        fun onResetButtonClick(email: String)
    }

    var resetFragmentListener: ResetFragmentListener? = null
    var resetButton: Button? = null
    var emailET: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.resetFragmentListener = activity as ResetFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_reset, container, false)
        this.resetButton = v.findViewById(R.id.reset_button)
        this.emailET = v.findViewById(R.id.email_et_reg)
        resetButton?.setOnClickListener { resetPassword() }
        return v
    }

    private fun resetPassword() {
        // Reads the email from the reset_email_et view, looked up at click time, rather than from
        // the emailET field. view!! holds because the click can only come from the created view.
        val emailField = view!!.findViewById<EditText>(R.id.reset_email_et)
        val email = emailField?.text.toString()
        if (!email.isEmailValid()) {
            NotificationsManager.showToast("Wrong email",activity!!)
            return
        }
        // Only addresses that pass isEmailValid reach here, and nothing is sent if no listener is
        // set.
        resetFragmentListener?.onResetButtonClick(email)
    }
}
