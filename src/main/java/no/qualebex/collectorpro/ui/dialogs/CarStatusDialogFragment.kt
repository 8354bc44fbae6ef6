/*
 * Shows a list of car statuses parsed from a JSON array in the default shared preferences, and
 * sends the row the user picks to the server through the injected CarService. onCreateView creates
 * Connectivity, RunTimeConfig and NetworkManager before it calls setup(), because setup and its
 * click handler read them. A row with id -1 asks for confirmation and then calls handleCarLogout;
 * any other id calls handleCarStatusChange behind a progress dialog. Both handlers run on the main
 * dispatcher, write the outcome into RunTimeConfig and notify the hosting activity through
 * OnCarStatusChangedListener, which onAttach requires the host to implement.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.car.CarService
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import org.json.JSONArray
import org.json.JSONException
import javax.inject.Inject

@AndroidEntryPoint(DialogFragment::class)
class CarStatusDialogFragment : Hilt_CarStatusDialogFragment() {

	/**
	 * Injected by Hilt; it is used only inside the request lambdas of the two handlers.
	 */
	@Inject
	lateinit var carService: CarService

	/**
	 * Set in onAttach and cleared in onDetach; both handlers dereference it with !!, so they
	 * expect the fragment to still be attached when the server replies.
	 */
	private var listener: OnCarStatusChangedListener? = null
	private lateinit var list: ListView
	/**
	 * Filled from "carId" in setup (default 0) and sent as the vehicle id with each status change.
	 */
	private var vehicleId = 0

	/**
	 * Assigned in onCreateView, so it must not be read before the view is created.
	 */
	lateinit var runTimeConfig: RunTimeConfig
	private lateinit var networkManager: NetworkManager
	private lateinit var connectivity: Connectivity

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// requestFeature has to run before the window's content is added, which is why the title
		// bar is removed first.
		dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
		if (activity != null) {
			dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
		}

		val view = inflater.inflate(R.layout.dialog_fragment_car_status_list, container, false)

		list = view.findViewById<ListView>(R.id.statusList)
		val txtCarId = view.findViewById<TextView>(R.id.txtCarId)

		connectivity = Connectivity(requireContext())
		runTimeConfig = RunTimeConfig(requireContext(), RunTimeConfig.CONFIG_TYPE_RUNTIME)
		networkManager = NetworkManager(requireContext())

		val carLoggedInType = runTimeConfig.getInt("carLoggedInType", 0)
		// When carLoggedInType is 3, the header shows the car_login_to_mobile text instead of the
		// car id, and handleCarStatusChange sends no vehicle id.
		if (carLoggedInType == 3) {
			txtCarId.setText(R.string.car_login_to_mobile)
		} else {
			// Plain concatenation: the car_id string followed directly by the stored "carDesc",
			// which is empty if unset.
			txtCarId.text = getString(R.string.car_id) + runTimeConfig.getString("carDesc", "")
		}

		setup()
		return view
	}

	private fun setup() {
		var status: Status
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
		vehicleId = runTimeConfig.getInt("carId", 0)
		val statusArrayString = sharedPreferences.getString("carStatus", "")
		// If the stored string is empty or not valid JSON, the constructor throws, the exception
		// is logged, and the array stays empty, so the list has no rows.
		var statusArray = JSONArray()
		try {
			statusArray = JSONArray(statusArrayString)
		} catch (e: JSONException) {
			LogUtility.e(TAG, e.message, e.cause)
		}
		// There is one slot per JSON element; an element missing "Id" or "Description" stays null,
		// shows as a blank row, and is ignored on click.
		val data = arrayOfNulls<Status>(statusArray.length())
		val len = statusArray.length()
		run {
			var i = 0
			while (i < len) {
				try {
					val statusObj = statusArray.getJSONObject(i)
					status = Status(statusObj.getInt("Id"), statusObj.getString("Description"))
					data[i] = status
				} catch (e: JSONException) {
					LogUtility.e(TAG, e.message, e.cause)
				}
				i++
			}
		}
		val adapter = CarStatusAdapter(requireActivity(), R.layout.car_status_layout, data)
		list.adapter = adapter
		list.onItemClickListener = OnItemClickListener { _, _, pos, _ ->
			if (data[pos] == null) return@OnItemClickListener
			if (connectivity.isConnected()) {
				// The id -1 marks the logout entry, which asks for confirmation instead of
				// changing status.
				if (data[pos]!!.id != -1) {
					viewLifecycleOwner.lifecycleScope.launch {
						// The progress dialog opens before the request, and the finally block
						// closes it even if the request throws or the coroutine is cancelled.
						val progressBar = ProgressDialog.show(requireContext(), getString(R.string.app_name), getString(R.string.please_wait))

						try {
							handleCarStatusChange(data[pos]!!)
						} finally {
							if (progressBar.isShowing) progressBar.dismiss()
						}
					}
				} else {
					val builder2 = AlertDialog.Builder(requireContext())
					builder2.setTitle(getString(R.string.app_name))
					builder2.setMessage(getString(R.string.are_you_sure_you_want_to_logout))
					builder2.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
					builder2.setPositiveButton(R.string.yes) { _, _ ->
						viewLifecycleOwner.lifecycleScope.launch {
							// Passes -1 as selectedStatusId, so a successful logout stores "-1" as
							// carStatusId.
							handleCarLogout(-1)
						}
					}.create().show()
				}
			} else {
				// When offline, no request is made; only a message is shown.
				val builder1 = AlertDialog.Builder(requireContext())
				builder1.setMessage(getString(R.string.please_enable_the_internet_connection))
				builder1.setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
						.create().show()
			}
		}
	}

	private suspend fun handleCarStatusChange(status: Status) {
		withContext(Dispatchers.Main) {
			val auth = Auth(requireContext())
			// A null vid is passed when carLoggedInType is 3; otherwise the id read in setup is
			// sent.
			val vid: Int? = if (runTimeConfig.getInt("carLoggedInType", 0) == 3) null else vehicleId

			val responseDto = RetrofitNetworkManager.performRequest(TAG, Connectivity(requireContext()), false) {
				val response = carService.changeStatus(auth.sesKey, runTimeConfig.getInt("vehicleLoginId", 0), status.id, vid)
				val data = response.body()
				// The lambda yields the payload only when the body is present and validateResponse
				// accepts it; otherwise the result is null and the server_error toast is shown.
				if (data != null && RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), data.responseStatus, response.raw())) data.data else null
			}

			if (responseDto != null) {
				LogUtility.i(TAG, responseDto.toString())
				// A JSONException while reading the status is treated as status 0, the error case.
				val responseStatus = try {
					responseDto.status
				} catch (e: JSONException) {
					LogUtility.e(TAG, e.message, e.cause)
					0
				}

				// Status 0 clears carLoggedIn and leaves the dialog open. Status 5 counts as a
				// logout. Any other status stores the chosen id as a string, e.g. id 2 becomes
				// "2".
				if (responseStatus == 0) {
					runTimeConfig.setBoolean("carLoggedIn", false)
					Toast.makeText(requireActivity(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
				} else {
					if (responseStatus == 5) {
						Toast.makeText(requireActivity(), getString(R.string.logout_successful), Toast.LENGTH_SHORT).show()
						runTimeConfig.setBoolean("carLoggedIn", false)
					} else {
						Toast.makeText(requireActivity(), getString(R.string.car_login_status_change_successful), Toast.LENGTH_SHORT).show()
						runTimeConfig.setString("carStatusId", "" + status.id)
					}

					// This is reached only for a non-zero status: the host is told to refresh and
					// the dialog closes.
					listener!!.onCarStatusChanged()
					dismiss()
				}
			} else {
				Toast.makeText(requireActivity(), getString(R.string.server_error_msg), Toast.LENGTH_SHORT).show()
			}
		}
	}

	private suspend fun handleCarLogout(selectedStatusId: Int) {
		withContext(Dispatchers.Main) {
			// This handler opens its own progress dialog, since the logout path in setup does not
			// open one.
			val progressBar = ProgressDialog.show(requireActivity(), getString(R.string.app_name), getString(R.string.please_wait))
			try {

			//Send logout request to server
			val auth = Auth(requireContext())
			val responseDto = RetrofitNetworkManager.performRequest(TAG, Connectivity(requireContext()), false) {
				val response = carService.logout(auth.sesKey, runTimeConfig.getInt("vehicleLoginId", 0))
				val data = response.body()
				if (data != null && RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), data.responseStatus, response.raw())) data.data else null
			}

			if (responseDto != null) {
				var logoutResult: Int
				try {
					logoutResult = responseDto.status
					LogUtility.i(TAG, "CarLogoutTask >> logout status: $logoutResult")
				} catch (ex: JSONException) {
					LogUtility.e(TAG, ex)
					logoutResult = 0
				}

				// A result of 1 or 5 counts as success: it clears the login flag, stores
				// selectedStatusId, and removes the saved login position and its time.
				if (logoutResult == 1 || logoutResult == 5) {
					runTimeConfig.setBoolean("carLoggedIn", false)
					runTimeConfig.setString("carStatusId", "" + selectedStatusId)
					runTimeConfig.remove("CarLoginPosition")
					runTimeConfig.remove("CarLoginPositionTime")
					Toast.makeText(requireActivity(), getString(R.string.logout_successful), Toast.LENGTH_SHORT).show()
				} else {
					// The raw result is appended to the error text, e.g. a result of 3 shows
					// car_logout_error followed by "3".
					Toast.makeText(requireActivity(), getString(R.string.car_logout_error) + logoutResult, Toast.LENGTH_SHORT).show()
				}

				// The host is notified and the dialog closes on any server reply, successful or
				// not; only a null response keeps the dialog open.
				listener!!.onCarStatusChanged()
				progressBar.dismiss()
				dismiss()
			} else {
				Toast.makeText(requireActivity(), getString(R.string.server_error_msg), Toast.LENGTH_SHORT).show()
				progressBar.dismiss()
			}
			} finally {
				// This also covers the paths where an exception skipped the explicit dismiss calls
				// above.
				if (progressBar.isShowing) progressBar.dismiss()
			}
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Attaching to a host that does not implement the listener fails immediately with a
		// RuntimeException.
		if (context is OnCarStatusChangedListener) {
			listener = context
		} else {
			throw RuntimeException("$context must implement OnCheckListItemSelectorListener")
		}

	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	/**
	 * Interface to communicate with parent activity.
	 */
	interface OnCarStatusChangedListener {
		fun onCarStatusChanged()
	}

	/**
	 * Adapter over the nullable array built in setup; it reuses row views through a StatusHolder
	 * kept in each row's tag.
	 */
	class CarStatusAdapter(private val contextParam: Context, private val layoutResourceId: Int, private val data: Array<Status?>) : ArrayAdapter<Status?>(contextParam, layoutResourceId, data) {
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val row: View
			val holder: StatusHolder
			// A fresh row is inflated only when there is no recycled view; otherwise the holder is
			// taken from the view's tag.
			holder = if (convertView == null) {
				val inflater = (contextParam as Activity).layoutInflater
				row = inflater.inflate(layoutResourceId, parent, false)
				val newHolder = StatusHolder()
				newHolder.imgIcon = row.findViewById<ImageView>(R.id.imgIcon)
				newHolder.txtTitle = row.findViewById<TextView>(R.id.txtStatus)
				row.tag = newHolder
				newHolder
			} else {
				row = convertView
				convertView.tag as StatusHolder
			}

			val status = data[position]

			// A null entry gets empty text and its icon cleared, so a recycled row shows no
			// leftover content.
			holder.txtTitle!!.text = status?.description ?: ""
			if (status != null) setIcon(holder.imgIcon!!, status) else holder.imgIcon!!.setImageDrawable(null)

			return row
		}

		private fun setIcon(img: ImageView, status: Status) {
			// Ids 0 to 6 and -1 each map to a drawable; any other id leaves the ImageView as it
			// was.
			when (status.id) {
				0 -> img.setImageResource(R.drawable.carlogin_status_white)
				1 -> img.setImageResource(R.drawable.carlogin_status_green)
				2 -> img.setImageResource(R.drawable.carlogin_status_red)
				3 -> img.setImageResource(R.drawable.carlogin_status_yellow)
				4 -> img.setImageResource(R.drawable.carlogin_status_blue)
				5 -> img.setImageResource(R.drawable.carlogin_status_purple)
				6 -> img.setImageResource(R.drawable.carlogin_status_light_blue)
				-1 -> img.setImageResource(R.drawable.carlogin_status_grey)
			}
		}

		class StatusHolder {
			var imgIcon: ImageView? = null
			var txtTitle: TextView? = null
		}
	}

	/**
	 * toString returns the description, so the plain ArrayAdapter text for an item is its label.
	 */
	class Status(val id: Int, val description: String) {
		override fun toString(): String {
			return description
		}
	}

	companion object {
		/**
		 * Used as the log tag and passed as the tag to each performRequest call.
		 */
		const val TAG: String = "CarStatusDialogFragment"
	}
}
