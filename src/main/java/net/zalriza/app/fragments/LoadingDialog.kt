/*
 * A modal loading dialog that shows either an endless spinner or a determinate progress bar.
 * `newInstance` stores the mode in the fragment arguments, `onCreate` reads it back, and
 * `onCreateView` picks the matching layout. The arguments survive fragment recreation.
 */
package net.zalriza.app.fragments

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import net.zalriza.app.R

class LoadingDialog : DialogFragment() {

    private lateinit var progressBar: ProgressBar

    private var indeterminate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When there are no arguments, the dialog stays indeterminate.
        indeterminate = arguments?.getBoolean(ENDLESS_KEY) ?: indeterminate
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layoutId = if (indeterminate) R.layout.fragment_loading_progress else R.layout.fragment_loading
        val view = inflater.inflate(layoutId, container)

        progressBar = view.findViewById(R.id.progressBar)

        // A transparent window background lets only the layout's own content show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back press and outside taps cannot dismiss it; it must be closed from code.
        isCancelable = false

        return view
    }

    /**
     * Throws if called before onCreateView has bound the progress bar.
     */
    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    companion object {

        fun newInstance(indeterminate: Boolean): LoadingDialog {
            val fragment = LoadingDialog()
            val bundle = Bundle()
            bundle.putBoolean(ENDLESS_KEY, indeterminate)

            fragment.arguments = bundle

            return fragment
        }

        private const val ENDLESS_KEY = "ENDLESS_KEY"
    }
}
