/*
 * Hosts the settings screens. On first creation it puts a PreferencesFragment into the container.
 * It closes itself whenever it resumes while Auth reports no login. When a nested preference
 * screen keyed "pref_roadmap" is opened, it swaps in a RoadMapPreferencesFragment rooted at that
 * screen.
 */
package no.qualebex.collectorpro.ui.preferences

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth

class PreferencesActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private lateinit var auth: Auth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        auth = Auth(this)

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and a second replace would rebuild it needlessly.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_preferences_container, PreferencesFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume rather than once in onCreate, so a logout that happens while the
        // screen is in the background also closes it.
        if(!auth.isLoggedIn()) {
            finish()
        }
    }


    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat,preferenceScreen: PreferenceScreen): Boolean {
        if(preferenceScreen.key == "pref_roadmap") {
            val args = Bundle()
            // ARG_PREFERENCE_ROOT makes the new fragment receive "pref_roadmap" as its rootKey, so
            // it shows only that sub-screen of the shared preferences XML.
            args.putString(
                PreferenceFragmentCompat.ARG_PREFERENCE_ROOT,
                preferenceScreen.key
            )
            val fragment = RoadMapPreferencesFragment().apply {
                arguments = args
            }

            supportFragmentManager.beginTransaction().apply {
                replace(R.id.fragment_preferences_container, fragment, preferenceScreen.key)
                // Pushing the swap onto the back stack lets Back return to the main settings list
                // instead of closing the activity.
                addToBackStack(null)
            }.commit()
            return true
        }
        // Returning false leaves any other nested screen to the library's default handling.
        return false
    }
}
