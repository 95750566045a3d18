/*
 * Builds and shows a modal bottom sheet from a BottomSheetSpec. It inflates the sheet layout,
 * inserts one button per action that carries the action's tag, and wires every button, plus the
 * layout's cancel button, to a single listener. That listener dismisses the dialog and then hands
 * the tapped button's String tag to the spec's delegate.
 */
package net.zalriza.app.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import net.zalriza.app.R

class DialogManager {

    companion object {
        /**
         * One instance shared across callers; the class has no fields, so every call builds its
         * own dialog.
         */
        val shared = DialogManager()
    }

    fun showModalBottomSheet(context: Context, spec: BottomSheetSpec) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val clickListener = createClickListener(bottomSheetDialog, spec.delegate)
        val modalBottomSheet = createView(context, spec, clickListener)
        bottomSheetDialog.apply {
            setContentView(modalBottomSheet)
            setCanceledOnTouchOutside(true)
            setCancelable(true)
            show()
        }
        // The cancel button gets the same listener after show(); if it carries no String tag, a
        // tap only dismisses the sheet.
        val button = modalBottomSheet.findViewById<Button>(R.id.cancelButton)
        button.setOnClickListener(clickListener)
    }

    private fun createView(
        context: Context,
        specs: BottomSheetSpec,
        listener: View.OnClickListener
    ): View {
        val inflater = LayoutInflater.from(context)
        val modalLayout = inflater.inflate(R.layout.modal_bottom_sheet, null) as LinearLayout
        addActionButtons(specs.actions, listener, inflater, modalLayout)
        return modalLayout
    }

    private fun addActionButtons(
        actions: Array<BottomSheetAction>,
        listener: View.OnClickListener,
        inflater: LayoutInflater,
        root: ViewGroup
    ) {
        // Each action button is inserted at index i, i++ counting up from 0, so with two actions
        // they land at 0 and 1 in array order, and the layout's own children such as the cancel
        // button shift below them.
        var i = 0

        for (action in actions) {
            // Inflated against root with attachToRoot false so the button takes root's layout
            // params but is added explicitly below.
            val button = inflater.inflate(R.layout.btn_bottom_sheet, root, false) as Button
            button.apply {
                text = action.title
                tag = action.tag
                setOnClickListener(listener)
            }
            root.addView(button, i++)
        }
    }

    private fun createClickListener(
        dialog: BottomSheetDialog,
        delegate: BottomSheetDelegate
    ): View.OnClickListener {
        return View.OnClickListener {
            // A missing or non-String tag still dismisses the sheet but skips the delegate call.
            val tag = it.tag as? String
            dialog.dismiss()
            tag?.let {
                delegate.performAction(tag)
            }
        }
    }

}
