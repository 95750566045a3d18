/*
 * Changes the signed-in man's password. The new password is checked locally against
 * isPasswordValid before anything is sent. On a valid entry, the new and old passwords go to
 * ServerAPI.changePassword. Success shows a confirmation toast and closes the screen, while
 * failure shows the server's error and keeps the screen open so the man can try again.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.utils.isPasswordValid

/**
 * Changes the password of the signed-in man: the new one must pass the same rule as at
 * registration, and the server checks the current one.
 */
class ResetPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setSupportActionBar(findViewById<Toolbar>(R.id.resetPasswordToolbar))
        supportActionBar?.title = getString(R.string.change_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.change_password_button).setOnClickListener { changePassword() }
    }

    /**
     * Only the new password is validated here; the old one may be empty and is sent as typed. A
     * new password such as "abc12" (five characters) or "abc_123" (underscore) gets the rule toast
     * and no request.
     */
    private fun changePassword() {
        val oldPassword = findViewById<EditText>(R.id.old_password_et).text.toString()
        val newPassword = findViewById<EditText>(R.id.new_password_et).text.toString()
        if (!newPassword.isPasswordValid()) {
            NotificationsManager.showToast(getString(R.string.password_rule), this, true)
            return
        }
        // The argument order is new password first, then the old one.
        ServerAPI.shared.changePassword(newPassword, oldPassword, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                NotificationsManager.showToast(getString(R.string.password_changed), this@ResetPasswordActivity)
                finish()
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@ResetPasswordActivity)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
