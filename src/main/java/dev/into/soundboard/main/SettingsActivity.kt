package dev.into.soundboard.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Edits the default SharedPreferences that LocalData.read(R.string.X, default) reads; screens read
 * them again when they are next created.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added only once; after a configuration change the fragment manager restores it.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commit()
    }

    /**
     * Shows R.xml.preferences. The preference library writes each change straight to the default
     * SharedPreferences, so this screen saves nothing itself.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // A null rootKey shows the whole tree. A key shows only that nested screen.
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
