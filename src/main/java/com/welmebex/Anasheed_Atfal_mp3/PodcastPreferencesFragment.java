/*
 * Shows the preference screen and keeps the summary of each list preference equal to its chosen
 * entry. The change listener is registered only between onResume and onPause.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    private ListPreference playModePreference;


    /**
     * Inflates the preference screen. DEFAULT_PLAY_MODE must exist in it, or onResume throws
     * NullPointerException.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The preference with this key must be a ListPreference, or the cast throws
        // ClassCastException.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }



    @Override
    public void onPause() {

        super.onPause();

        // Paired with the registration in onResume, so no change callbacks arrive while the
        // fragment is paused.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume because changes made while the listener was off are not seen.
        playModePreference.setSummary(playModePreference.getEntry());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, and null fails instanceof, so they are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }

}
