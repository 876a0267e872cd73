package com.mivorio.dev647204.app656641;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs the services that the app starts the way the platform
 * would (an IntentService's work on its worker, others through onStartCommand), delivers
 * broadcasts, and gives the device mounted storage.
 */
final class Host {
    private Host() {
    }

    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static final Map<Class<?>, Service> running = new HashMap<>();

    /** What a bind intent for a service's component carries: no action, or the stations' start or play. */
    private static final String[] BIND_ACTIONS = {null, "com.mivorio.dev647204.app656641.audio.action.START",
            "com.mivorio.dev647204.app656641.audio.action.PLAY"};

    /** The one running instance of a service; a bind to it connects to this instance. */
    static <T extends Service> T service(Class<T> type) {
        if (running.isEmpty() || running.values().iterator().next().getApplication() != RuntimeEnvironment.getApplication()) {
            running.clear();
        }
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            final ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
            for (String action : BIND_ACTIONS) {
                final Intent bind = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
            }
        }
        return type.cast(service);
    }

    /** Runs every started service and delivers what they broadcast, until nothing more starts. */
    static void runStartedServices() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = service(type);
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work off the main thread), at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A context menu item as the station's menu adds it: the action's group, the track's index. */
    static android.view.MenuItem contextItem(final int group, int track) {
        return new org.robolectric.fakes.RoboMenuItem(track) {
            @Override
            public int getGroupId() {
                return group;
            }
        };
    }

    /** The broadcasts sent so far with this action. */
    static List<Intent> broadcasts(String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}
