/*
 * Test host for Robolectric that resets the app's leftover statics, creates one AudioCacheService
 * and registers its binder, then runs started services and the main looper on request. run() and
 * start() take intents from Robolectric's started-service queue and dispatch them by component
 * class, with idle() delivering what was posted to the main thread between them. The other helpers
 * are for tests: await() polls work on other threads, serve() and url() run a loopback HTTP
 * server, and listen() collects local broadcasts.
 */
package coom.choppa.lifeinsurance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric records without doing: it runs the one AudioCacheService that
 * clients bind, and hands each started intent to its service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    /**
     * Shared by every start() so each command gets a new id, counting up from 1 for this Host.
     */
    private int startId;

    Host() {
        // The app's statics outlive a test in Robolectric's class loader.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        // Clearing the singleton means receivers registered by an earlier test do not catch this
        // test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio595786_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every bindService for this component gets this binder, so bound clients reach the same
        // instance that start() sends commands to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /**
     * Runs started services and delivers broadcasts until no service is left to start.
     */
    void run() throws Exception {
        idle();
        // Idling after each start matters because a started service may post broadcasts or start
        // further services, which show up in the queue on the next check.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            start(intent);
        }
    }

    /**
     * Starts the intent's service and waits for an IntentService's worker to finish it.
     */
    void start(Intent intent) throws Exception {
        // The intent must name an explicit component, because the service class is resolved from
        // its class name.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (type == AudioCacheService.class) {
            // Robolectric lists a bindService intent, which has no action, among the started ones.
            if (intent.getAction() != null) {
                // Commands go to the long-lived cache rather than a new instance, so its state
                // carries over between intents.
                cache.onStartCommand(intent, 0, ++startId);
            }
            return;
        }
        // Every other service is built fresh for each intent and never reused.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService handles the intent on its own worker looper, so idling that looper
            // runs the work synchronously here, and destroy() then ends the service as after a
            // real finish.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            controller.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to ten seconds for work on other threads, delivering what they post meanwhile.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before anything else, so one that is already true returns at
        // once; otherwise the main looper is idled every 10 ms until the condition holds, and the
        // assertion fails once 10000 ms have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Starts an HTTP server on this machine's loopback.
     */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool lets several requests be handled at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // The port is read back from the bound address because port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Catches the local broadcasts of the given actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> caught = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding DEFAULT also lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        }, filter);
        // The list is live: it fills while the main looper is idled, so callers see broadcasts
        // that come after listen() returns.
        return caught;
    }
}
