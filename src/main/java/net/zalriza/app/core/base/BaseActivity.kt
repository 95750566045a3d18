package net.zalriza.app.core.base

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.fragments.LoadingDialog

/**
 * It holds all commmon methods for all the other activities.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Dialog for loading operations.
     */
    private var loadingDialog: LoadingDialog? = null


    /**
     * Method for displaying the LoadingDialog
     *
     * @param withProgress flag that indicates whether or not to display the loading progress bar.
     */
    fun showLoading(withProgress: Boolean = false) {
        // Each call replaces the held reference; an earlier dialog that is still shown can no
        // longer be hidden through this class.
        loadingDialog = LoadingDialog.newInstance(withProgress)
        // Uses the framework fragmentManager, not supportFragmentManager.
        loadingDialog?.show(fragmentManager, LoadingDialog::class.java.name)
    }

    /**
     * This method will hide the loading dialog if it is not null.
     */
    fun hideLoading() {
        // Only dismisses the most recently shown dialog.
        loadingDialog?.dismiss()
    }

    /**
     * This method will change the loading progress bar value if it exists.
     * @param progress Integer value to set.
     */
    fun setLoadingProgress(progress: Int) {
        // Has no effect when no dialog has been shown yet.
        loadingDialog?.setProgress(progress)
    }

    /**
     * Method for displalying an error messgae
     *
     * @param message title of the error
     */
    fun showError(message: String) {
        NotificationsManager.showToast(message, this)
    }

    /**
     * Show an alert dialog.
     *
     * @param messageId The message for the dialog.
     * @param action the action to perform after clicking "OK" on the dialog.
     */
    fun showConfirmDialog(messageId: Int, action: (()->Unit)?) {
        // The dialog is not kept, so it cannot be dismissed from code.
        AlertDialog.Builder(this)
            .setMessage(messageId)
            .setPositiveButton(R.string.button_ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Runs only on OK, after the dialog is closed; Cancel just closes it.
                action?.invoke()
            }
            .setNegativeButton(R.string.button_cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create().show()
    }
}
