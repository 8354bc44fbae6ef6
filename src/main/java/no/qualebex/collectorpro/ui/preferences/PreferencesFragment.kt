/*
 * Builds the main settings list from R.xml.preferences. It drops the RoadMap screen when Auth says
 * RoadMap is not enabled. It writes the app name, version name and version code into the "title"
 * preference's summary. It also gives the camera resolution preference a summary that reads the
 * stored choice each time it is evaluated, so the text follows later changes.
 */
package no.qualebex.collectorpro.ui.preferences

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth

class PreferencesFragment : PreferenceFragmentCompat()
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // If no access to RoadMap then remove the RoadMap category
        val auth = Auth(requireActivity())

        if (!auth.isRoadMapEnable()) {
            // The !! throws if the XML has no "pref_roadmap" preference, so that key must stay in
            // R.xml.preferences.
            val preference = findPreference<Preference>("pref_roadmap")!!
            preferenceScreen.removePreference(preference)
        }

        //Get the app version name from AppManifest.
        val titlePreference = findPreference<Preference>("title")
        try {
            // Looks up this app's own package with no extra flags. If the lookup fails, the
            // exception is only printed and the title summary stays as the XML defines it.
            val pInfo = requireActivity().packageManager.getPackageInfo(
                requireActivity().packageName,
                0
            )
            // The !! requires a preference keyed "title" in the XML.
            titlePreference!!.summary =
                "${resources.getString(R.string.app_name)} - Version: ${pInfo.versionName} - Build: ${pInfo.versionCode}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Display selected camera resolution
        findPreference<Preference>("pref_camera_resolution")?.let {
            // The value is stored as a string, and "2" is used when nothing is saved. toInt throws
            // if the stored text is not numeric. Example: a stored "3" becomes 3, which maps to
            // entries[0].
            it.summaryProvider = Preference.SummaryProvider<Preference> {
                resources.getString(
                    R.string.selected_camera_resolution,
                    getReadableValueForSelectedCameraResolution(
                        PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                            .getString(
                                "pref_camera_resolution",
                                "2"
                            )!!
                            .toInt()
                    )
                )
            }
        }
    }

    private fun getReadableValueForSelectedCameraResolution(
        selectedCameraResolution: Int
    ): String {
        val entries = resources.getStringArray(R.array.pref_camera_resolution_entries)
        // Maps stored codes to display entries: 3 gives the first entry, 1 the third, and 2 or any
        // other value the second. The entries array therefore needs at least three items.
        return when (selectedCameraResolution)
        {
            3 -> entries[0]
            1 -> entries[2]

            // DEFAULT FALLBACK
            else -> entries[1]
        }


    }
}
