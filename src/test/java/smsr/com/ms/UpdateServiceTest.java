/*
 * Checks how UpdateService draws a configured widget from its station's feed. Each test serves
 * feed files, configures widget 7 through MeteosCreator, and runs the UpdateService that
 * configuring started until it stops itself. The tests cover the drawn text and icon, a failed
 * fetch, the two-minute gap between fetches, and a restart with a null intent.
 */
package smsr.com.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: drawing the widget from its station's feed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends TestHost {

    @Test
    public void theConfiguredWidgetShowsItsStation() throws Exception {
        serve(FEEDS);
        // Configuring starts UpdateService, and runUpdateService then runs that started service.
        configure(7, 0);
        runUpdateService();

        View widget = widget(7);
        assertEquals("BG", text(widget, R.id.location));
        // The conditions view holds the date, low holds the time, and high holds the temperature.
        assertEquals("12.12.2026", text(widget, R.id.conditions));
        assertEquals("08:00", text(widget, R.id.low));
        assertEquals("4.2 °c", text(widget, R.id.high));
        ImageView icon = widget.findViewById(R.id.icon);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.rain, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedFetchLeavesTheWidgetAlone() throws Exception {
        // An empty folder makes the feed request 404.
        serve(folder.getRoot().toPath());
        configure(7, 1);
        runUpdateService();

        // A null view means the widget was never drawn.
        assertNull(widget(7));
        // No UPDATE-7 time is stored when the fetch fails.
        assertFalse(app().getSharedPreferences(MedAppWidget.PREFS_NAME, 0).contains("UPDATE-7"));
    }

    @Test
    public void updatesComeAtMostEveryTwoMinutes() throws Exception {
        // The feed is copied into the temp folder so it can change between updates without
        // touching stubs/feeds.
        Path feed = folder.getRoot().toPath().resolve("rss/beograd.xml");
        Files.createDirectories(feed.getParent());
        Files.copy(FEEDS.resolve("rss/beograd.xml"), feed);
        serve(folder.getRoot().toPath());
        configure(7, 0);
        runUpdateService();
        // From here on, the server returns 6.5 in place of 4.2.
        Files.writeString(feed, Files.readString(feed).replace("4.2", "6.5"));

        update(7);
        // The update runs straight after the first one, so the widget still shows the old 4.2: the
        // new feed wasn't drawn.
        assertEquals("4.2 °c", text(widget(7), R.id.high));

        // Two minutes after the last update
        SharedPreferences prefs = app().getSharedPreferences(MedAppWidget.PREFS_NAME, 0);
        // UPDATE-7 holds the last update's time in milliseconds. Moving it back 120000 ms makes
        // that update two minutes old, so the next update draws 6.5.
        prefs.edit().putLong("UPDATE-7", prefs.getLong("UPDATE-7", 0) - 2 * 60 * 1000).commit();
        update(7);
        assertEquals("6.5 °c", text(widget(7), R.id.high));
    }

    @Test
    public void aRestartWithNoIntentStillDrawsTheQueuedWidget() throws Exception {
        serve(FEEDS);
        configure(7, 0);
        // Android restarts the sticky service after killing it, with no intent
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // A null intent with flags 0 and start id 1 is what Android passes when it restarts a
        // sticky service.
        service.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The widget is still drawn, so the null intent doesn't stop the service from finding
        // widget 7, which configure queued.
        assertEquals("BG", text(widget(7), R.id.location));
    }

    /** The home screen's APPWIDGET_UPDATE, which reaches MedAppWidget.onUpdate. */
    private static void update(int id) throws InterruptedException {
        // MedAppWidget gets the broadcast, and the UpdateService it starts is then run to the end.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        runUpdateService();
    }
}
