/*
 * Asks the user to confirm logging out with an OK/Cancel dialog built from title and message
 * arguments. On OK the question id from the arguments goes back unchanged to the host activity,
 * which is bound in onAttach and cleared in onDetach.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R

class ConfirmLogOutDialogFragment : DialogFragment() {

    companion object {
        const val ARGUMENT_TITLE = "ARGUMENT_TITLE"
        const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"
        const val ARGUMENT_LOGOUT_QUESTION_ID = "LOGOUT_QUESTION_ID"
    }


    private var listener: OnConfirmLogOutDialogFragmentInteractionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val title = requireArguments().getString(ARGUMENT_TITLE)
        val message = requireArguments().getString(ARGUMENT_MESSAGE)
        // getInt yields 0 when the key is missing; the id is passed back as is so the host can
        // tell which question was confirmed.
        val logoutQuestionId = requireArguments().getInt(ARGUMENT_LOGOUT_QUESTION_ID)

        // AlertDialog buttons dismiss the dialog on their own, so OK needs no explicit dismiss.
        return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok)
                { _, _ ->
                    listener!!.logoutQuestionConfirmed(logoutQuestionId)
                }
                .setNegativeButton(R.string.cancel)
                { _, _ -> dismiss() }
                .create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to an activity that does not implement the interface throws.
        listener = if (context is OnConfirmLogOutDialogFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException(
                "$context must implement OnConfirmLogOutDialogFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnConfirmLogOutDialogFragmentInteractionListener {
        /**
         * Called only for OK; cancelling just closes the dialog.
         */
        fun logoutQuestionConfirmed(logoutQuestionId: Int)
    }
}
