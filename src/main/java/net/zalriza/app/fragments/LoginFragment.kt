/*
 * Login form that collects an email and password and hands them to the host activity through
 * `LoginFragmentListener`. The activity is cast to that listener in `onCreate`, so the host must
 * implement it. The login button and the password field's editor action both go through `login()`,
 * which checks the input before calling back.
 */
package net.zalriza.app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment

import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager

class LoginFragment : Fragment() {

    private var emailET: EditText? = null
    private var passwordET: EditText? = null
    private var loginButton: Button? = null
    private var forgotPassTV: TextView? = null

    var fragmentInterface: LoginFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity does not implement the listener.
        fragmentInterface = activity as LoginFragmentListener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)

        forgotPassTV = view?.findViewById<TextView>(R.id.tv_forgot)
        loginButton = view?.findViewById<Button>(R.id.login_button)
        emailET = view?.findViewById<EditText>(R.id.login_email_et)
        passwordET = view?.findViewById<EditText>(R.id.login_password_et)

        loginButton?.setOnClickListener { login() }

        forgotPassTV?.setOnClickListener { fragmentInterface?.onForgotPasswordClick() }

        // A null event comes from the keyboard's action button: the keyboard is hidden and login
        // runs. A hardware key event triggers login only with Shift held, and any other key is
        // left unhandled.
        passwordET?.setOnEditorActionListener { _, _, event ->
            if (event != null) {
                if (event.isShiftPressed) {
                    login()
                    return@setOnEditorActionListener true
                }
            } else {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this@LoginFragment.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                login()

                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        return view
    }

    private fun login() {
        val email = emailET?.text.toString()
        val password = passwordET?.text.toString()

        // Both fields must be non-empty before the listener is called; otherwise a toast asks for
        // the data.
        if (email.isNotEmpty() && password.isNotEmpty()) {
            fragmentInterface?.onLoginButtonClick(email, password)
        } else {
            NotificationsManager.showToast("Enter data", activity)
        }
    }

    /**
     * Implemented by the host activity to handle the forgotten-password link and credential
     * submission.
     */
    interface LoginFragmentListener {
        fun onForgotPasswordClick()
        fun onLoginButtonClick(email: String, password: String)
    }
}
