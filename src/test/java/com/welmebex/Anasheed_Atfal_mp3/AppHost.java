package com.welmebex.Anasheed_Atfal_mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The parts of Android that Robolectric leaves to the test: it runs the services that the app
 * binds and starts (Robolectric only records those calls), one instance of each as Android would,
 * and gives the media player a length for every source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Lets bindService reach the running instance of the service, for each action it is bound with. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = instance(type);
        for (String action : actions) {
            Intent intent = new Intent(app.getPackageName() + "." + action).setClass(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T instance(Class<T> type) {
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main looper and the services started meanwhile until all is quiet. */
    void settle() {
        await(() -> false, 300);
    }

    /** Like settle, but returns as soon as the condition holds; fails if it never does. */
    void await(BooleanSupplier condition) {
        if (!await(condition, 15000)) {
            throw new AssertionError("condition not met");
        }
    }

    @SuppressWarnings("unchecked")
    private boolean await(BooleanSupplier condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    instance((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                quietSince = System.currentTimeMillis();
            } else if (busy()) {
                quietSince = System.currentTimeMillis();
                pause();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            } else {
                pause();
            }
        }
        return false;
    }

    /** True while an IntentService's worker still has work queued. */
    private boolean busy() {
        for (Service service : running.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                if (!shadowOf(looper).isIdle()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
