package smsr.com.ms;

import static org.robolectric.Shadows.shadowOf;
import static smsr.com.ms.TestHost.app;
import static smsr.com.ms.TestHost.text;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, doing the home screen's part: adds a widget, configures it for the
 * station given as -Dstation, lets UpdateService draw it, clicks it and prints what the widget and
 * the details screen show. The feed stand-in is reached on 127.0.0.1 at -Dport. Not a test: the
 * README's start command runs it; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    private static final int WIDGET_ID = 1;

    @Test
    public void start() throws Exception {
        // Without -Dport, the feed is looked for on port 8080.
        TestHost.proxyTo(System.getProperty("port", "8080"));
        // Without -Dstation, the first station in MeteosCreator's list is picked.
        TestHost.configure(WIDGET_ID, Integer.getInteger("station", 0));
        TestHost.runUpdateService();

        View widget = TestHost.widget(WIDGET_ID);
        Intent click;
        // A failed fetch leaves no view for the id, as UpdateServiceTest shows.
        if (widget == null) {
            System.out.println("Widget: not drawn");
            // What the widget's click would carry, had it been drawn
            click = new Intent(app(), MeteosDetails.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        } else {
            System.out.println("Widget: " + String.join(" | ", text(widget, R.id.location),
                    text(widget, R.id.conditions), text(widget, R.id.low), text(widget, R.id.high)));
            // Clicking fires the widget's pending intent; the app's shadow records the activity it
            // starts, instead of starting it.
            widget.findViewById(R.id.widget).performClick();
            click = shadowOf(app()).getNextStartedActivity();
        }

        // Returns only once the fetch's progress dialog has closed.
        Activity details = TestHost.openDetails(click);
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast means the fetch failed, so the screen's fields hold nothing worth printing.
        if (toast != null) {
            System.out.println("Toast: " + toast);
            return;
        }
        View screen = details.getWindow().getDecorView();
        System.out.println("Details: " + String.join(" | ", details.getTitle(),
                text(screen, R.id.mTemperatura), text(screen, R.id.mPritisak), text(screen, R.id.mVlaznost),
                text(screen, R.id.mVetar), text(screen, R.id.mDatum), text(screen, R.id.mVreme)));
    }
}
