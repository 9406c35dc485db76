/*
 * Sends the home screen's update and delete broadcasts to MedAppWidget and then reads
 * Robolectric's alarm manager and the app's preferences. The first test checks that an update
 * schedules one repeating alarm per widget, using the interval stored under WidgetIdent-N, and
 * starts UpdateService. It also checks that firing an alarm starts the service again. The second
 * test checks that deleting a widget cancels only that widget's alarm and drops every key of that
 * id.
 */
package smsr.com.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smsr.com.ms.TestHost.app;
import static smsr.com.ms.TestHost.broadcast;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 3 and 4: the widget's timer, and removing a widget. */
@RunWith(RobolectricTestRunner.class)
public class MedAppWidgetTest {

    /**
     * This field is set up when each test instance is built, so it watches the alarm manager of
     * that test's application.
     */
    private final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

    @Test
    public void theTimerQueuesTheUpdate() {
        app().getSharedPreferences(MedAppWidget.PREFS_NAME, 0).edit()
                .putInt("WidgetIdent-8", 30).putInt("WidgetIdent-9", -1).commit();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7, 8, 9}));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Three ids give only two alarms, one of 15 minutes and one of 30. So one of id 7 (no key)
        // and id 9 (stored -1) gets no alarm.
        assertEquals(2, scheduled.size());
        // The 15-minute alarm is 15 * 60 * 1000 = 900000 ms. Its trigger time and interval are
        // used after it fires.
        ScheduledAlarm alarm = scheduled.stream().filter(a -> a.interval == 15 * 60 * 1000).findFirst().get();
        assertTrue(scheduled.stream().anyMatch(a -> a.interval == 30 * 60 * 1000));
        assertEquals(UpdateService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Firing sends the alarm's PendingIntent. Idling the main looper delivers that broadcast
        // to the provider, which starts UpdateService once more.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UpdateService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Only the alarm manager's own repeat is left: the alarm's broadcast doesn't schedule anew.
        assertTrue(alarms.getScheduledAlarms().stream()
                .anyMatch(a -> a.triggerAtTime == alarm.triggerAtTime + alarm.interval));
    }

    @Test
    public void removingAWidgetCancelsItsAlarmAndForgetsItsKeys() {
        SharedPreferences.Editor editor = app().getSharedPreferences(MedAppWidget.PREFS_NAME, 0).edit();
        // This writes ten keys, five per id. "TEKST_%s" formats the int as well, giving "TEKST_7".
        for (String pattern : new String[]{"WidgetIdent-%d", "CITY-%d", "TEKST_%s", "UPDATE-%d", "UPDATERESET-%d"}) {
            editor.putInt(String.format(pattern, 7), 1).putInt(String.format(pattern, 8), 1);
        }
        editor.commit();
        // Both widgets get their alarms first, so the delete has one of two alarms to cancel.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7, 8}));

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        SharedPreferences prefs = app().getSharedPreferences(MedAppWidget.PREFS_NAME, 0);
        // The five keys left are those of id 8.
        assertEquals(5, prefs.getAll().size());
        assertFalse(prefs.getAll().keySet().stream().anyMatch(key -> key.endsWith("7")));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm's intent data URI ends in the widget id, which tells the remaining alarm apart
        // as id 8's.
        assertEquals("meteos_srb_widget://widget/id/8",
                shadowOf(scheduled.get(0).operation).getSavedIntent().getDataString());
    }
}
