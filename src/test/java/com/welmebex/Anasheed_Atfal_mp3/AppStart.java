/*
 * Boots the app the way a launcher would and saves a picture of the first screen. startLauncher is
 * also used by NavigationTest: it asks the package manager for the launcher activity, runs it
 * through setup and then calls host.settle. The start test draws the decor view into a bitmap at a
 * fixed 360 by 640 dp, xhdpi configuration.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (there is no emulator here): resolves the MAIN/LAUNCHER
 * activity from the manifest, starts it under Robolectric, lets its looper settle and saves a
 * picture of its screen as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the launcher activity as the system would. */
    static Activity startLauncher(AppHost host) throws ClassNotFoundException {
        // Limiting the query to this package keeps launcher activities of other packages out of
        // the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken; with no launcher entry, get(0) throws and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Naming the class on the intent gives the activity an explicit intent, as a real launch
        // does. setup drives it through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(launcher, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // host.settle runs before the activity is handed back, so callers inspect it only after
        // that step.
        host.settle();
        return activity;
    }

    /**
     * At xhdpi, 2 pixels per dp, the 360 by 640 dp screen becomes a 720 by 1280 pixel bitmap.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void start() throws Exception {
        Activity activity = startLauncher(new AppHost());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screenshot.dir overrides the default folder.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when PNG encoding fails, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println(activity.getClass().getSimpleName() + " started; screen written to " + out.getAbsolutePath());
    }
}
