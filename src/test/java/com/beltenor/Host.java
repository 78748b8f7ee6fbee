/*
 * Plays the Android system around the app under test. The constructor clears static state that
 * survives between tests and binds the single AudioCacheService instance. Services the code starts
 * are only recorded until runUntil delivers them; it gives each service class increasing start ids
 * and destroys a service whose stopSelf id matches its latest start. record and await wait for
 * local broadcasts on top of runUntil, and serve supplies the HTTP answers.
 */
package com.beltenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's Android: it launches the manifest's launcher activity and runs the
 * services that the app starts or binds, one instance a class, each destroyed once it has stopped
 * itself after its last start, as Android does.
 */
final class Host
{
    static final int SONG_PORT = 8765;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id given to each service class; set to 0 on creation so the first start gets
     * 1.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

    Host()
    {
        // Static state outside Android's own outlives Robolectric's reset between tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nulling these statics and the playlist managers' current playlists keeps one test's
        // state out of the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1602521034_8ed412cf82_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602520780_012885bfcb_PlaylistManager.setCurrentPlaylist(null);
        // Creates the service and registers its binder, so the app's bindService to
        // AudioCacheService reaches the same instance that service() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    ActivityController<? extends Activity> launch() throws ClassNotFoundException
    {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the launcher activity through its create, start and resume steps before
        // returning.
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /**
     * The running instance of a service, created when there is none.
     */
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null)
        {
            // Runs only onCreate; starts arrive later through runUntil.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            lastStartIds.put(type, 0);
        }
        return type.cast(controller.get());
    }

    /**
     * Runs the main looper, the started services and the stops, until the condition holds.
     */
    void runUntil(BooleanSupplier condition) throws Exception
    {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true)
        {
            // Each pass advances the main looper by 20 ms so posted work and broadcasts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                // filterEquals matches only a bare AudioCacheService intent with no action, so
                // started intents that carry an action, such as DOWNLOAD, are still delivered.
                if (intent.filterEquals(new Intent(app, AudioCacheService.class)))
                {
                    continue; // Robolectric records the activity's bind among the starts
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // Example: a service started twice gets ids 1 and 2, and a stopSelf(1) made after
                // the second start does not destroy it.
                int startId = lastStartIds.merge(type, 1, Integer::sum);
                services.get(type).withIntent(intent).startCommand(0, startId);
            }
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // Checked after the starts are delivered, so a service stopped with an older id
                // keeps running, as on a device.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))
                {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            if (condition.getAsBoolean())
            {
                return;
            }
            // After 20 seconds without the condition, the test fails instead of hanging.
            if (System.nanoTime() > deadline)
            {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads, such as downloads, make progress between
            // passes.
            Thread.sleep(5);
        }
    }

    /**
     * Records the local broadcasts of the actions.
     */
    List<Intent> record(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of its categories, so adding the default
        // one also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs until a recorded broadcast has the action, and gives the first that has it.
     */
    Intent await(List<Intent> received, String action) throws Exception
    {
        runUntil(() -> received.stream().anyMatch(intent -> intent.getAction().equals(action)));
        // The list keeps every broadcast, so this returns the oldest match, not the newest.
        return received.stream().filter(intent -> intent.getAction().equals(action)).findFirst().get();
    }

    /**
     * An HTTP server on this machine that answers every request with the body, as the type.
     */
    static HttpServer serve(int port, String type, byte[] body) throws IOException
    {
        // Port 0 picks a free port, and the server binds to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Every request gets status 200, the given type and the whole body, with its length
            // declared.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
