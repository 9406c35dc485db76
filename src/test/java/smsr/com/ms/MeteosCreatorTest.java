/*
 * Runs MeteosCreator as the widget's configuration screen. With a widget id, clicking a station
 * stores that widget's settings, schedules its timer, starts UpdateService, and finishes with
 * RESULT_OK and the same id. With no id, it finishes at once with RESULT_CANCELED.
 */
package smsr.com.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 1: the home screen opens MeteosCreator to configure a new widget. */
@RunWith(RobolectricTestRunner.class)
public class MeteosCreatorTest {

    @Test
    public void pickingAStationConfiguresTheWidget() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        MeteosCreator creator = Robolectric.buildActivity(MeteosCreator.class, configure).setup().get();
        ListView list = creator.getListView();
        // The list holds two stations, and position 1 is "Pančevo".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pančevo", list.getAdapter().getItem(1));

        // The clicked position, 1, is what gets stored as CITY-7.
        shadowOf(list).performItemClick(1);

        SharedPreferences prefs = creator.getSharedPreferences(MedAppWidget.PREFS_NAME, 0);
        // The stored interval of 15 minutes matches the alarm's 15 * 60 * 1000 = 900000 ms checked
        // below.
        assertEquals(15, prefs.getInt("WidgetIdent-7", -1));
        assertEquals(1, prefs.getInt("CITY-7", -1));
        assertEquals(1, prefs.getInt("UPDATERESET-7", -1));
        ScheduledAlarm alarm = shadowOf(creator.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(UpdateService.class.getName(),
                shadowOf(creator).getNextStartedService().getComponent().getClassName());
        assertTrue(creator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        // The result intent carries widget id 7 back to the caller.
        assertEquals(7, shadowOf(creator).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void withoutAWidgetIdItCancels() {
        // This intent has no EXTRA_APPWIDGET_ID at all.
        MeteosCreator creator = Robolectric.buildActivity(MeteosCreator.class).setup().get();
        assertTrue(creator.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(creator).getResultCode());
    }
}
