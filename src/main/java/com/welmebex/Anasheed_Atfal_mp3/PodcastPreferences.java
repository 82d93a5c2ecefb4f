/*
 * Settings screen that places PodcastPreferencesFragment in its layout under a toolbar with an up
 * button, and exposes getPlayMode so other code can read the chosen play mode from default shared
 * preferences.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;


    /**
     * Returns STREAM when the key is absent. The stored string goes to valueOf, so the list
     * preference's values must be exact PlayerType constant names, or IllegalArgumentException is
     * thrown.
     */
    public static PlayerType getPlayMode(Context context) {

        PlayerType playMode = PlayerType.STREAM;

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (defaultPrefs != null) {
            String mode = defaultPrefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playMode = PlayerType.valueOf(mode);
        }

        return playMode;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must contain podcast_pref_content, which the fragment fills, and may contain
        // a toolbar.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view, any action bar comes from the theme, and it may be null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up simply closes this activity and returns to whatever started it; the item is still
        // passed to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Called on every stop, including when the activity goes to the background, not only when
        // it finishes.
        AdLoader.onActivityStopped(this);
    }


}
