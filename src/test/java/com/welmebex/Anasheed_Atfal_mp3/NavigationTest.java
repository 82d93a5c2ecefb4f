/*
 * Walks the drawer of the launcher screen through every entry, opens each target from the intent
 * the drawer sent and checks its title. It then opens a podcast episode and checks its Up target.
 * open turns a recorded intent back into a running activity by loading the class its component
 * names.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }


    private <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.settle();
        return activity;
    }

    @Test
    public void drawerReachesEveryScreenAndEpisodeGoesUp() throws Exception {
        Activity start = AppStart.startLauncher(host);
        // The launcher screen's title is "Anasheed 1".
        assertEquals("Anasheed 1", ((AppCompatActivity) start).getSupportActionBar().getTitle().toString());
        ListView drawer = start.findViewById(R.id.navdrawer_list);
        // The array holds one simple class name per drawer row. Entry 0 is the launcher screen
        // itself, so the loop starts at 1.
        String[] names = start.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(names.length, drawer.getCount());
        for (int i = 1; i < names.length; i++) {
            shadowOf(drawer).performItemClick(i);
            Intent next = shadowOf(start).getNextStartedActivity();
            // The drawer's target is the package name plus "." plus the listed name.
            assertEquals(start.getPackageName() + "." + names[i], next.getComponent().getClassName());
            AppCompatActivity screen = open(next);
            // Each title is found by name, e.g. a screen named X uses the string
            // "X_activity_title".
            assertEquals(start.getString(start.getResources().getIdentifier(names[i] + "_activity_title", "string", start.getPackageName())),
                    screen.getSupportActionBar().getTitle().toString());
        }
        Podcast38402 podcast = open(new Intent(start, Podcast38402.class));
        RecyclerView list = podcast.findViewById(R.id.recycler);
        // Waits until the list has one row per stub episode.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubServer.EPISODES.length);
        list.measure(0, 0);
        // The list is measured and laid out by hand at 480 by 800 px so that row view holders
        // exist to click.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent episodeIntent = shadowOf(podcast).getNextStartedActivity();
        Podcast38402_Episode episode = open(episodeIntent);
        assertNotNull(episode.getSupportActionBar());
        // clickMenuItem returns true when the screen handles the home item.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        // The Up target comes from the parent activity declared for the episode screen,
        // Podcast38402.
        assertEquals(Podcast38402.class.getName(), NavUtils.getParentActivityIntent(episode).getComponent().getClassName());
    }
}
