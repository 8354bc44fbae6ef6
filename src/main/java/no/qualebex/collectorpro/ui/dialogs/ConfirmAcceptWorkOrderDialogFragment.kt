/*
 * Asks the user to confirm accepting a work order with an OK/Cancel dialog built from title and
 * message arguments. A checkbox view is always inflated but only added to the dialog when the
 * remember-last-value argument is true. OK reports the checkbox state in that case and false
 * otherwise, then dismisses. The host activity becomes the listener in onAttach and is cleared in
 * onDetach.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R

class ConfirmAcceptWorkOrderDialogFragment : DialogFragment() {

    companion object {
        const val ARGUMENT_TITLE = "ARGUMENT_TITLE"
        const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"
        /**
         * The stored key text differs from the constant's name, so callers must use the constant.
         */
        const val ARGUMENT_HAS_REMEMBER_LAST_VALUE = "HAS_FIELDS_WITH_REMEMBER_LAST_VALUE"
    }

    private var listener: OnConfirmAcceptWorkOrderDialogFragmentInteractionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString(ARGUMENT_TITLE)
        val message = requireArguments().getString(ARGUMENT_MESSAGE)
        // getBoolean yields false when the key is missing, which hides the checkbox.
        val hasFieldsWithRememberLastValue = requireArguments().getBoolean(ARGUMENT_HAS_REMEMBER_LAST_VALUE)

        val dialogView: View =
            View.inflate(requireContext(), R.layout.confirm_accept_work_order_remember_last_value_checkbox, null)

        val rememberLastValueCheckBox: CheckBox = dialogView.findViewById(R.id.remember_last_value_checkbox)

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
                listener!!.workOrderAccepted(if (hasFieldsWithRememberLastValue) rememberLastValueCheckBox.isChecked else false)
                dismiss()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> dismiss() }

        // Without this view the checkbox is never shown, and its state is ignored on OK.
        if (hasFieldsWithRememberLastValue) {
            builder.setView(dialogView)
        }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to an activity that does not implement the interface throws.
        if (context is OnConfirmAcceptWorkOrderDialogFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnConfirmAcceptWorkOrderDialogFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnConfirmAcceptWorkOrderDialogFragmentInteractionListener {
        /**
         * True only when the checkbox was shown and ticked.
         */
        fun workOrderAccepted(useRememberLastValues: Boolean)
    }
}
