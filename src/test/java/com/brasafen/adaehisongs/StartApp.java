package com.brasafen.adaehisongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, its host here, and does the host's part: runs each service
 * the app starts, one instance a service as Android does (an IntentService's work on its own
 * worker thread), and delivers what they post to the main thread. Not part of the test run:
 * {@code mvn -q test -Dtest=StartApp}. The tests share its loop.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Insertion order keeps the services running in the order they were first started.
     */
    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private static Application app;
    private static int startId;

    /** The running instance of a service, created as Android would on its first start. */
    static synchronized <T extends Service> T service(Class<T> cls) {
        // Each test gets a new Application, so services from an earlier test are dropped.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
        }
        Service s = running.get(cls);
        if (s == null) {
            // An IntentService is built so that its create() sets up the worker looper that
            // runStartedServices idles.
            s = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService(cls.asSubclass(IntentService.class)).create().get()
                    : Robolectric.buildService(cls).create().get();
            running.put(cls, s);
        }
        return cls.cast(s);
    }

    /** Hands each intent the app has started to its service's onStartCommand. */
    static void deliverStartedServices() {
        // Idles the main thread first so posted work that starts services gets queued.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // Start ids keep rising across calls, as on a device.
                service(cls).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the started services until none is left to start: each IntentService works through
     * its queue and is then destroyed; what they post to the main thread is delivered.
     */
    static void runStartedServices() {
        // Repeats because a service or the main thread can start more services.
        do {
            deliverStartedServices();
            // Iterates over a copy because entries are removed inside the loop.
            for (Service s : running.values().toArray(new Service[0])) {
                if (s instanceof IntentService) {
                    // Works off the queued intents on the worker thread, then destroys the service
                    // as it would stop once its queue is empty.
                    shadowOf(workerLooper((IntentService) s)).idle();
                    s.onDestroy();
                    running.remove(s.getClass());
                }
            }
            // Delivers what the workers posted to the main thread, such as broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    private static Looper workerLooper(IntentService s) {
        try {
            // The worker looper is private to IntentService, so it is read by field name.
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            return (Looper) f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        Activity[] screens = {Robolectric.buildActivity(Audioplayer_1619732396_5bfa95212a.class).setup().get(),
                Robolectric.buildActivity(Audioplayer_1623931642_d64d966c1f.class).setup().get()};
        runStartedServices();
        for (Activity screen : screens) {
            ViewGroup grid = screen.findViewById(R.id.tracks);
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Assumes every grid child is a TextView.
                System.out.println(screen.getClass().getSimpleName() + ": " + ((TextView) grid.getChildAt(i)).getText());
            }
        }
    }
}
