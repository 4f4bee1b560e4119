/*
 * Test harness that acts as the Android system around the app under Robolectric. The constructor
 * resets the shared broadcast singleton and shadow state, then registers bind results for the two
 * app services. The run loop delivers every recorded startService intent to a service instance
 * that is created on first use and then cached, and it drains the main looper between deliveries.
 * Activities started here are recorded so that close can tear them down after each test. runUntil
 * adds wall-clock waiting and simulated time on top of run for asynchronous work, and the static
 * helpers read and lay out a screen's recycler list.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: it runs the services the app starts,
 * binds the ones it binds, gives every media source a short duration, and starts activities.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per service class name, so starts and binds of the same class reach the same
     * object.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<ActivityController<Activity>> activities = new ArrayList<ActivityController<Activity>>();
    /**
     * Incremented on each delivery, so every onStartCommand gets a distinct start id.
     */
    private int startId;

    public AppHost() {
        // Clears the LocalBroadcastManager singleton, so receivers registered by earlier tests are
        // dropped with the old instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The mounted state makes StorageUtils report external storage as both available and
        // writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 3000 ms duration and a 10 ms preparation delay, so playback
        // can start without real audio decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Bindings must be registered before the app binds, and registering creates each service
        // at once.
        bindable(AudioCacheService.class, "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START");
        bindable(AudioService.class, "net.rendavo.dourous.salehalmaghamsi.audio.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Calling onBind here goes through service(), so the binder handed out belongs to the same
        // cached instance that run later starts.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type.getName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // Keyed by class name, which is what run reads from an intent's component.
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate once; later lookups return this same instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        // Unchecked cast, so a wrong type argument fails at the caller's assignment rather than
        // here.
        return (T) service;
    }

    /** Starts the launcher activity, as the home screen does. */
    public Activity launch() {
        // Resolves the activity from the manifest's launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        // setup() drives the activity through create, start, resume and visible before it is
        // recorded.
        ActivityController<Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(controller);
        // Delivers the services the new screen started and runs its posted work, so the returned
        // activity has settled.
        run();
        return controller.get();
    }

    /** Closes the screens, so that no late broadcast reaches them after the test. */
    public void close() {
        for (ActivityController<Activity> controller : activities) {
            // Screens that are already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Drains callbacks posted during teardown before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for last. */
    public Activity followStartedActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when no start was requested, so callers see null rather than an exception.
        return intent != null ? start(intent) : null;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // The intent must name an explicit component, resolved here to a class in this
            // process.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers started services' intents and runs the main thread until nothing is left. */
    public void run() {
        // Capped at 100 rounds, so services that keep starting each other cannot hang the test.
        for (int round = 0; round < 100; ++round) {
            // Idling first lets posted work issue its startService calls before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            ComponentName component = intent.getComponent();
            // Flags are 0; each delivery gets a fresh start id, and the service is created on
            // first use.
            service(component.getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app, letting time pass, until the condition holds; false after the timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // Uses a wall-clock deadline, because background threads such as downloads run in real
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Advances the simulated clock by 100 ms so delayed messages fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so work that finished during the final round still
        // counts.
        return condition.getAsBoolean();
    }

    /** The number of rows a list screen has. */
    public static int rows(Activity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // A screen whose list has no adapter yet counts as zero rows.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** The rows a list screen shows, laid out. */
    public static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 1600 size makes RecyclerView bind its child
        // rows, so getChildAt and findViewHolderForAdapterPosition return views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }
}
