package com.welmebex.Anasheed_Atfal_mp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    private ListPreference playModePreference;


    /**
     * Throws if called before the preference manager exists. The screen is swapped in only when it
     * differs from the current one. The last line binds playModePreference, which onResume needs
     * to be non-null.
     */
    @Override
    public final void a() {

        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen preferenceScreen = this.a.a(
                d_3, b());

        boolean result = false;
        PreferenceManager preferenceManager = this.a;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            b = true;
            // Message 1 is posted only if none is pending, so repeated calls queue no duplicates.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // DEFAULT_PLAY_MODE must exist in the screen, or onResume throws NullPointerException.
        playModePreference = (ListPreference) b().c( "DEFAULT_PLAY_MODE");
    }



    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because the listener below is registered only while resumed and misses
        // changes made while paused.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // A null result fails instanceof, so unknown keys and non-list preferences are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }

}
