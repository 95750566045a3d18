/*
 * Wraps an AlertDialog built from the confirmation_red layout. It exposes the title, the
 * description and four buttons so callers can set their text and click handlers. The constructor
 * inflates the layout, creates the dialog and looks up the views. It then sets the buttons'
 * visibility according to the AlertWindowType, and only after that attaches the view. Every type
 * except typeTwoButtons makes the dialog impossible to cancel, so it closes only through
 * dismissAlert.
 */
package net.zalriza.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.zalriza.app.R

class AlertWindow(context: Context, type:AlertWindowType = AlertWindowType.typeWithoutButtons) {

    val promptTitle : TextView
    val promptDescription : TextView
    val reconnectButton : Button
    val okButton : Button
    val cancelButton : Button
    val purchaseCoinsButton : Button

    private val alertDialog: AlertDialog

    init {
        val promptView = LayoutInflater.from(context).inflate(R.layout.confirmation_red_layout, null)

        val builder = AlertDialog.Builder(context)

        alertDialog = builder.create()
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        promptTitle = promptView.findViewById(R.id.prompt_title)
        promptDescription = promptView.findViewById(R.id.prompt_description)
        reconnectButton = promptView.findViewById(R.id.reconnect_button)
        okButton = promptView.findViewById(R.id.ok_button)
        cancelButton = promptView.findViewById(R.id.cancel_button)
        purchaseCoinsButton = promptView.findViewById(R.id.purchase_coins_button)

        // typeWithoutButtons changes no visibility, so each button keeps the visibility declared
        // in the layout.
        when(type) {
            AlertWindowType.typeWithoutButtons -> {
                persistAlert()
            }
            AlertWindowType.typeTwoButtons -> {
                cancelButton.visibility = Button.VISIBLE
                reconnectButton.visibility = Button.VISIBLE
                // INVISIBLE keeps the space of a hidden button in the layout, whereas GONE would
                // remove it.
                purchaseCoinsButton.visibility = Button.INVISIBLE
            }
            AlertWindowType.typeDisableInvites -> {
                cancelButton.visibility = Button.VISIBLE
                okButton.visibility = Button.VISIBLE
                purchaseCoinsButton.visibility = Button.INVISIBLE
                reconnectButton.visibility = Button.INVISIBLE

                persistAlert()
            }
            AlertWindowType.typeOneButton -> {
                purchaseCoinsButton.visibility = Button.VISIBLE

                cancelButton.visibility = Button.INVISIBLE
                reconnectButton.visibility = Button.INVISIBLE
                okButton.visibility = Button.INVISIBLE

                persistAlert()
            }
        }

        alertDialog.setView(promptView)
    }

    /**
     * With both flags off, neither the back key nor a touch outside closes the dialog.
     */
    private fun persistAlert() {
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
    }

    fun showAlert() {
        alertDialog.show()
    }

    fun dismissAlert() {
        alertDialog.dismiss()
    }
}
