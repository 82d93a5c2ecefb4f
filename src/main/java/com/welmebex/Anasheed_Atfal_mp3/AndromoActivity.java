/*
 * Sets up every screen in a fixed order. onCreate calls the subclass's setContentView, installs
 * the toolbar, fills the drawer and schedules onDelayedAdLoad one second later, and onPostCreate
 * then reports the toolbar colours through onToolbarSwatchReady. Subclasses steer this by
 * overriding the boolean hooks, whose defaults describe a top-level screen with a toolbar, and
 * getParentClassNamesArray, whose names become the drawer entries. The Home button serves both the
 * drawer toggle and Up navigation, and the toggle is tried first.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens: the toolbar as action bar, Up for a detail screen, the navigation
 * drawer that lists the screens of activity_000_classes, and the hooks that the screens fill.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler adHandler = new Handler();
    /**
     * Set only when the drawer is built while a toolbar and an action bar exist; otherwise it
     * stays null, which onOptionsItemSelected checks.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * A single fixed instance, so that removeCallbacks in onDestroy can find and cancel exactly
     * this post.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();
        // A layout without R.id.toolbar, or a subclass returning false from isToolbarEnabled,
        // leaves the support action bar unset here.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Called even without a toolbar: the drawer still gets its list, and only the toggle is
        // skipped.
        setUpDrawer(toolbar);
        // After 1000 ms onDelayedAdLoad runs, and it does nothing unless a subclass overrides it.
        adHandler.postDelayed(delayedAdLoad, 1000);
    }

    /** Fills the drawer, if the layout has one, with the screens of getParentClassNamesArray(). */
    private void setUpDrawer(Toolbar toolbar) {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.navdrawer_list);
        // A detail screen never gets drawer entries, even if its layout has the drawer views.
        if (drawer == null || list == null || isDetailActivity()) {
            return;
        }
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The title resource is found by name: for an entry "Audio573467" the string
            // "Audio573467_activity_title" is used if it exists, and otherwise the raw name is
            // shown.
            int titleId = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : classNames[i];
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                // Entries are simple class names, so the package is prefixed, giving for example
                // com.welmebex.Anasheed_Atfal_mp3.Audio573467. Choosing the screen that is already
                // open only closes the drawer.
                String className = getPackageName() + "." + classNames[position];
                if (!className.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, className));
                }
            }
        });
        if (toolbar != null && getSupportActionBar() != null) {
            // The toggle shows the drawer icon on the toolbar, and syncState matches that icon to
            // whether the drawer is open now.
            drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navdrawer_open, R.string.navdrawer_close);
            drawer.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The value stays -1 when the toolbar is missing, when its background is not a plain
        // ColorDrawable, or when toolbar_theme resolves to 0.
        int backgroundColor = -1;
        int textColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending ad load so that it cannot run on a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called once the screen's views exist, with the toolbar's colours (-1 when unknown). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Inflates nothing and always returns true; it is an overload, not the framework's
     * onCreateOptionsMenu(Menu).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcast) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // If the drawer toggle handles Home, that wins. Otherwise a detail screen goes Up to
            // its manifest parent in the same task, and any other screen just finishes; Home is
            // always reported as handled.
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            if (isDetailActivity()) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle() != null ? getTitle().toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ActivityChecker {

        public ActivityChecker() {
        }

        /** True when the manifest names a parent for the activity; the theme name is not used. */
        boolean isReachable(Activity activity, String themeName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
