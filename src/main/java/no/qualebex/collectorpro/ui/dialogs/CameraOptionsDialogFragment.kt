/*
 * Shows a single-choice dialog for one camera setting and reports the choice to the hosting
 * activity. The type argument picks the flash layout. Any other value, including null, picks the
 * white-balance layout, so both layouts need the same radio group and select button ids. The
 * passed item id is checked first, falling back to the layout's auto option. checkedId then
 * follows the user's taps until the select button sends it to the listener stored in onAttach and
 * dismisses the dialog.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraOptionTypeEnum

class CameraOptionsDialogFragment : DialogFragment() {

    /**
     * Resource id of the checked radio button, seeded from the preselected id so that pressing
     * select without touching the group still reports a value.
     */
    private var checkedId = 0
    private var listener: OnCameraOptionsDialogFragmentInteractionListener? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // This removes the title/heading
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Set background color programmatically
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireActivity(), R.color.camera_overlay_background)))
        }

        // get the parameter passed from the calling fragment
        val cameraOptionTypeEnum = requireArguments().getSerializable(ARGUMENT_CAMERA_OPTIONS_TYPE) as CameraOptionTypeEnum?
        var checkId = requireArguments().getInt(ARGUMENT_SELECTED_ITEM)
        val rootView: View
        if (cameraOptionTypeEnum == CameraOptionTypeEnum.FLASH) {
            rootView = inflater.inflate(R.layout.dialog_fragment_flash_dialog, container, false)
            // For example, an absent ARGUMENT_SELECTED_ITEM gives 0 here, so flash_auto ends up
            // checked.
            if (checkId == 0) {
                checkId = R.id.flash_auto
            }
        } else {
            rootView = inflater.inflate(R.layout.dialog_fragment_whitebalance_dialog, container, false)
            if (checkId == 0) {
                checkId = R.id.whitebalance_auto
            }
        }
        val radioGroup = rootView.findViewById<RadioGroup>(R.id.camera_options_radio_group).also {
            it.check(checkId)
            checkedId = checkId
            it.setOnCheckedChangeListener { _: RadioGroup?, id: Int -> checkedId = id }
        }
        val button = rootView.findViewById<Button>(R.id.select_camera_option)
        button.setOnClickListener {
            // The value sent is a view resource id from the inflated layout, not a list position,
            // together with the type exactly as it was read from the arguments.
            listener!!.onCameraOptionsDialogFragmentInteraction(cameraOptionTypeEnum, checkedId)
            dismiss()
        }
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the callback interface; otherwise attaching fails
        // immediately with an exception naming the context.
        if (context is OnCameraOptionsDialogFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnCameraOptionsDialogFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnCameraOptionsDialogFragmentInteractionListener {
        fun onCameraOptionsDialogFragmentInteraction(cameraOptionTypeEnum: CameraOptionTypeEnum?, chosenValue: Int)
    }

    companion object {
        const val ARGUMENT_SELECTED_ITEM = "ARGUMENT_SELECTED_ITEM"
        const val ARGUMENT_CAMERA_OPTIONS_TYPE = "ARGUMENT_CAMERA_OPTIONS_TYPE"
    }
}
