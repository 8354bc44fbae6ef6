/*
 * Shows the preference sub-screen named by rootKey, which PreferencesActivity sets to
 * "pref_roadmap", and removes the road DB download entry unless Auth's coordinateType is 1.
 */
package no.qualebex.collectorpro.ui.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth

class RoadMapPreferencesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val auth = Auth(requireActivity())

        // Remove road DB download unless the coordinate type is 1
        if (auth.coordinateType != 1) {
            // The !! requires "pref_road_db_download" to sit inside this sub-screen, since
            // preferenceScreen here is the sub-screen root.
            val preference = findPreference<Preference>("pref_road_db_download")!!
            preferenceScreen.removePreference(preference)
        }
    }
}
