package com.welmebex.Anasheed_Atfal_mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The parts of Android that Robolectric leaves to the test: it runs the services that the app
 * binds and starts (Robolectric only records those calls), and gives the media player a length
 * for every source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Lets bindService reach a running instance of the service, for each action it is bound with. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        for (String action : actions) {
            Intent intent = new Intent(app.getPackageName() + "." + action).setClass(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.get(type);
    }

    /** Runs the main looper and every service started meanwhile, until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
                service.onStartCommand(intent, 0, ++startId);
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
