/*
 * Home-screen widget provider that keeps per-widget settings in shared preferences, under keys
 * formatted with the widget id. It schedules repeating update broadcasts through AlarmManager and
 * renders observations into RemoteViews. onUpdate hands the ids to UpdateService, and buildUpdate
 * turns parsed MeteosData into the layout. The alarm helpers give each widget's PendingIntent its
 * own data URI. onReceive re-arms alarms for update broadcasts that lack that URI, and routes
 * deletions to onDeleted, which cancels the alarm and clears the keys.
 */
package smsr.com.ms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Android Widget provider showing weather observations for a chosen city.
 */
@SuppressWarnings("WeakerAccess")
public class MedAppWidget extends AppWidgetProvider {

    /**
     * Scheme of the per-widget data URI; onReceive uses it to tell alarm broadcasts apart from
     * other update broadcasts.
     */
    public static final String URI_SCHEME = "meteos_srb_widget";

    public static final String PREFS_NAME = "meteos_srb_WidgetPrefs";
    /**
     * Each pattern is formatted with the widget id, so CITY-%d with id 7 gives 'CITY-7'.
     * MeteosCreator writes these keys and onDeleted removes them.
     */
    public static final String PREFS_DESCRIPTION_FIELD_PATTERN = "TEKST_%s";
    public static final String PREFS_CITY_FIELD_PATTERN = "CITY-%d";
    public static final String PREFS_UPDATE_FIELD_PATTERN = "UPDATE-%d";
    public static final String PREFS_UPDATE_RESET_FIELD_PATTERN = "UPDATERESET-%d";
    public static final String PREFS_UPDATE_RATE_FIELD_PATTERN = "WidgetIdent-%d";


    /**
     * Cancels and then schedules, so the first tick lands a full period after this call.
     */
    public static void resetAlarm(Context ctx, int appWidgetId, int update_rate) {

        stopAlarm(ctx, appWidgetId);

        startAlarm(ctx, appWidgetId, update_rate);

    }

    public static void stopAlarm(Context ctx, int appWidgetId) {

        System.out.println("stop alarm");
        try {

            Intent widgetUpdate = new Intent(ctx, MedAppWidget.class);
            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Make this pendingIntent unique by adding a scheme to it
            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(
                    URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

            // PendingIntent matching ignores extras but compares action, data and component, so
            // this rebuilt intent finds the one startAlarm registered for the same id.
            PendingIntent newPending = PendingIntent.getBroadcast(ctx, 0,
                    widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarms = (AlarmManager) ctx.
                    getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(newPending);
        } catch (Exception e) {
            //
        }
    }

    public static void startAlarm(Context ctx, int appWidgetId, int update_rate) {

        System.out.println("start alarm");

        try {
            Intent widgetUpdate = new Intent(ctx, MedAppWidget.class);
            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The base onReceive reads this array when the alarm fires and passes it to onUpdate.
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[]{appWidgetId});
            // Make this pendingIntent unique by adding a scheme to it
            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(
                    URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

            PendingIntent newPending = PendingIntent.getBroadcast(ctx, 0,
                    widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

            // The rate is in minutes: 15 gives a first trigger 900000 ms from now, repeating at
            // the same interval. RTC alarms do not wake a sleeping device.
            AlarmManager alarms = (AlarmManager) ctx.
                    getSystemService(Context.ALARM_SERVICE);

            // Left over alarms don't need to be canceled, they only use a broadcast
            // intent and a matcher is used on those. If a new matching alarm is set,
            // the old one is overwritten.
            alarms.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis()
                            + (update_rate * 60 * 1000),
                    (update_rate * 60 * 1000),
                    newPending);
        } catch (Exception e) {
            //
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The service is started without extras; the ids reach it only through requestUpdate.
        if (appWidgetIds != null) {
            UpdateService.requestUpdate(appWidgetIds);
            // Build the intent to call the service
            Intent intent = new Intent(context,
                    UpdateService.class);
            context.startService(intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each deleted widget loses its alarm and all five preference keys, and commit writes them
        // synchronously.
        for (int appWidgetId : appWidgetIds) {

            stopAlarm(context, appWidgetId);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            try {
                editor.remove(String.format(PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId));
                editor.remove(String.format(PREFS_CITY_FIELD_PATTERN, appWidgetId));
                editor.remove(String.format(PREFS_DESCRIPTION_FIELD_PATTERN, appWidgetId));
                editor.remove(String.format(PREFS_UPDATE_FIELD_PATTERN, appWidgetId));
                editor.remove(String.format(PREFS_UPDATE_RESET_FIELD_PATTERN, appWidgetId));
            } catch (Exception ex) {
                //
            }
            editor.commit();
        }
    }

    @SuppressWarnings("deprecation")
    public static RemoteViews buildUpdate(Context context, MeteosData description, int appWidgetId, int city_id) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_med);

        // Stays true unless every step in the second try block succeeds.
        boolean error = true;

        try {
            // city_id indexes the short location names; a bad index only leaves the location text
            // unset.
            String city = context.getResources().getStringArray(R.array.ams_locations_small)[city_id];
            views.setTextViewText(R.id.location, city);
        } catch (Exception ex) {
            //
        }

        try {
            // The same city_id indexes the two-entry icon array. A larger index, or a null
            // description, throws and selects the error layout.
            int resID = ImageRes.img[city_id];

            views.setTextViewText(R.id.conditions, description.datum);
            views.setImageViewResource(R.id.icon, resID);

            views.setViewVisibility(R.id.low, View.VISIBLE);
            views.setTextViewText(R.id.low, description.vreme);
            views.setViewVisibility(R.id.high, View.VISIBLE);
            views.setTextViewText(R.id.high, description.temperatura);

            error = false;

        } catch (Exception ex) {
            //
        }
        // The error layout replaces the whole view, so the location text set above is dropped.
        if (error) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_loading);
            views.setTextViewText(R.id.loading, context.getResources().getString(R.string.widget_error));
        }

        // Open the details screen on click
        Intent subIntent = new Intent(context, MeteosDetails.class);
        // A per-widget data URI keeps each widget's click PendingIntent separate. Because flag 0
        // reuses a matching PendingIntent with its original extras, identical intents would share
        // the first widget's id.
        subIntent.setData(Uri.withAppendedPath(Uri.parse(
                URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
        subIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pend = PendingIntent.getActivity(context, 0, subIntent, 0);
        views.setOnClickPendingIntent(R.id.widget, pend);

        return views;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Deletion reads a single id extra and calls onDeleted directly, bypassing the base
        // dispatch.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

            // Alarm broadcasts carry URI_SCHEME and skip this block. Other update broadcasts
            // re-arm each listed widget's alarm with its stored rate: 15 minutes when none is
            // stored, and no alarm when the rate is -1.
            if (!URI_SCHEME.equals(intent.getScheme()) && intent != null) {
                int[] ids = intent.getExtras().getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);

                for (int appWidgetId : ids) {
                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    if (settings != null) {
                        int update_rate = settings.getInt(String.format(PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), 15);
                        if (update_rate != -1) {
                            startAlarm(context, appWidgetId, update_rate);
                        }
                    }
                }
            }
            // The base class then dispatches the update to onUpdate.
            super.onReceive(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }
}
