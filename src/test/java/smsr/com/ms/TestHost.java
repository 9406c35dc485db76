package smsr.com.ms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feedstub.FeedServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen's and Android's part in the tests, and the feed stand-in behind the proxy, which
 * the tests that extend this class start.
 */
class TestHost {

    static final Path FEEDS = Path.of("stubs/feeds");

    /**
     * Public rule fields are inherited, so each subclass test gets its own empty folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by serve, which every test of a subclass must call, because stopServer uses it
     * without a check.
     */
    private HttpServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the feed stand-in on a free port and points the app's http URLs at it. */
    void serve(Path feeds) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        server = FeedServer.start(0, feeds);
        proxyTo(String.valueOf(server.getAddress().getPort()));
    }

    /** Sends the app's http requests to the feed stand-in on 127.0.0.1 at port. */
    static void proxyTo(String port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Binds widget id to MedAppWidget and picks station in MeteosCreator, as the home screen does. */
    static void configure(int id, int station) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), MedAppWidget.class);
        // Without a provider bound to the id, updates for it wouldn't reach a view that widget()
        // can read.
        shadowOf(AppWidgetManager.getInstance(app())).putWidgetInfo(id, info);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        MeteosCreator creator = Robolectric.buildActivity(MeteosCreator.class, configure).setup().get();
        // The click stores the widget's keys, sets its alarm and starts UpdateService, as
        // MeteosCreatorTest shows.
        shadowOf(creator.getListView()).performItemClick(station);
    }

    /** Sends what the home screen sends to the widget's provider. */
    static void broadcast(Intent intent) {
        // The explicit component sends the intent only to MedAppWidget; idle() then runs its
        // onReceive.
        app().sendBroadcast(intent.setComponent(new ComponentName(app(), MedAppWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UpdateService that the app last started, as Android would, until it stops itself. */
    static void runUpdateService() throws InterruptedException {
        // Each call takes the next recorded start, so every update needs its own call.
        Intent started = shadowOf(app()).getNextStartedService();
        UpdateService service = Robolectric.buildService(UpdateService.class, started).create()
                .startCommand(0, 1).get();
        // The service fetches off the main thread, so the test waits until it calls stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Opens the details screen and waits until its fetch has ended. */
    static MeteosDetails openDetails(Intent intent) throws InterruptedException {
        MeteosDetails details = Robolectric.buildActivity(MeteosDetails.class, intent).setup().get();
        // Relies on the fetch showing a dialog; the latest one closes when the fetch ends.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return details;
    }

    /** Lets the app's threads and main looper run until done holds, for five seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms make the five seconds; idle() lets results posted from background
        // threads reach the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if done still doesn't hold after five seconds.
        assertTrue(done.getAsBoolean());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View widget(int id) {
        // Null when nothing has been drawn for the id.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }
}
