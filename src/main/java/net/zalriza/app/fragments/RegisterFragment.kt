/*
 * Collects email, password and first name for sign-up, checks them locally and passes accepted
 * values to the hosting activity through RegisterFragmentListener. onCreate casts the activity to
 * that interface, so a host that does not implement it throws ClassCastException. The terms
 * sentence is partly tinted white, and tapping it opens TermsAndConditionActivity.
 */
package net.zalriza.app.fragments

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import net.zalriza.app.R
import net.zalriza.app.activities.TermsAndConditionActivity
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.utils.isEmailValid
import net.zalriza.app.utils.isNameValid
import net.zalriza.app.utils.isPasswordValid

class RegisterFragment : Fragment() {

    interface RegisterFragmentListener {
        fun onRegisterButtonClicked(email: String, password: String, firstname: String)
    }

    var registerFragmentListener: RegisterFragmentListener? = null
    private var registerButton: Button? = null
    private var emailET: EditText? = null
    private var passwordET: EditText? = null
    private var firstNameET: EditText? = null
    private var termsAndConditionsTV: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.registerFragmentListener = activity as RegisterFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_register, container, false)
        registerButton = v.findViewById(R.id.register_button)
        emailET = v.findViewById(R.id.email_et_reg)
        passwordET = v.findViewById(R.id.password_et_reg)
        firstNameET = v.findViewById(R.id.firstname_et_reg)
        termsAndConditionsTV = v.findViewById(R.id.tv_terms_and_conditions)

        setupTermsAndConditionsTextView()

        registerButton?.setOnClickListener { register() }
        termsAndConditionsTV?.setOnClickListener { startTermsAndConditionsActivity() }

        return v
    }

    private fun setupTermsAndConditionsTextView() {
        val text = "By clicking “Find Your Matches” you agree with all the terms and conditions."
        val spannable = SpannableString(text)
        val colorWhite = ContextCompat.getColor(requireContext(), R.color.colorWhite)

        // Colors from the fixed offset 51 up to, but not including, the last character, which is
        // the closing period. The offset is tied to this exact sentence, so editing the text means
        // adjusting it.
        spannable.setSpan(
                ForegroundColorSpan(colorWhite),
                51,
                text.length - 1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        termsAndConditionsTV?.text = spannable
    }

    private fun startTermsAndConditionsActivity() {
        val termsAndConditionIntent = Intent(requireContext(), TermsAndConditionActivity::class.java)
        startActivity(termsAndConditionIntent)
    }

    private fun register() {
        // If a field is null, the safe call plus toString yields the string "null", which is not
        // empty and goes on to the validators.
        val email = emailET?.text.toString()
        val password = passwordET?.text.toString()
        val firstName = firstNameET?.text.toString()
        // Empty fields are checked first and get one generic toast. Only when all three are filled
        // do the checks run, in the order email, password, name, and each stops at its first
        // failure so only one message shows.
        if (!(email.isEmpty() || password.isEmpty() || firstName.isEmpty())) {
            if (!email.isEmailValid()) {
                NotificationsManager.showToast("Wrong email", activity)
                return
            }
            if (!password.isPasswordValid()) {
                // The rule text comes from resources and is passed with a third argument of true,
                // unlike the email and name toasts.
                NotificationsManager.showToast(getString(R.string.password_rule), activity!!, true)
                return
            }
            if (!firstName.isNameValid()) {
                NotificationsManager.showToast("Wrong Name. It contains special characters or numbers", activity)
                return
            }
            // The listener receives the raw field strings with no trimming, so surrounding spaces
            // reach both the validators and the host.
            registerFragmentListener?.onRegisterButtonClicked(email, password, firstName)
        } else {
            NotificationsManager.showToast("Enter data", activity)
        }
    }
}
