/*
 * Drives the app under Robolectric for end-to-end tests. The constructor creates AudioService
 * first and registers its binder, so every later bind gets that one instance. service() keeps one
 * instance per class, and run() feeds each one the intents Robolectric only records. A test builds
 * one AppHost, calls addStreams for its station URLs, opens a station with openFromLauncher,
 * drives it with run or runUntil, and reads the screen with texts.
 */
package com.ixlevan.usaindiana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric: it creates the app's services when they are started or bound,
 * hands them their intents and runs their worker threads, gives the media player what a device
 * would know of each stream, and opens activities as the launcher's tap does.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the intents handed to services, in order. */
    final List<String> deliveredActions = new ArrayList<>();
    /**
     * One live instance per service class, so repeated starts reach the same object, as they would
     * in a real process.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by all services and only ever incremented, so each delivery gets a new start id.
     */
    private int startId;

    AppHost() {
        // The support library's broadcast manager outlives a test's application: a new one for each.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created before any activity, so the binder registered below is the one bindService hands
        // out for AudioService.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** Each station's stream, as a device's player would find it: an hour long, ready at once. */
    static void addStreams(String... urls) {
        for (String url : urls) {
            // A duration of 3,600,000 ms is one hour, and a preparation delay of 0 makes the
            // player ready as soon as it is asked.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            // Built and created only on the first request; later requests, and run(), reuse it.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** Hands every started service its intent and lets the main thread run, until nothing is left. */
    void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling first lets work already posted run, and that work may start services.
        main.idle();
        // The main looper idles after each delivery, and the loop ends only when no started intent
        // is left, so services that start other services are handled too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; main.idle()) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = service(type);
            deliveredActions.add(intent.getAction());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands its intent to its own worker looper, read from the
                // framework's mServiceLooper field. Idling that looper runs the work synchronously
                // on the test thread.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // run happens before the first check and after every failed one. The deadline is
        // wall-clock time, not the looper's clock.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advancing the main looper's clock by 100 ms lets delayed messages, such as a
            // player's preparation, come due.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    <A extends Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    /** Opens the launcher and taps the station of the given class name, as a user does. */
    ActivityController<? extends Activity> openFromLauncher(String stationClassName) {
        StationListActivity launcher = launch(StationListActivity.class, new Intent(app, StationListActivity.class)).get();
        // StationListActivity makes its ListView the whole content view, so it is the first child
        // of android.R.id.content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The title is found by the same resource-name rule StationListActivity relies on,
        // "<class>_activity_title", and is then matched against the row text.
        String title = app.getString(app.getResources().getIdentifier(stationClassName + "_activity_title", "string",
                app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // The click reaches onItemClick, which calls startActivity; Robolectric only
                // records that intent, so open() launches it.
                list.performItemClick(null, i, i);
                return open(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Starts the activity an intent names. */
    ActivityController<? extends Activity> open(Intent intent) {
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts shown in a view and its children, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so none of the texts inside it are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked depth-first in child order, so the texts come out in that order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
