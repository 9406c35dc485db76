/*
 * Configuration activity shown when a widget is placed, listing the cities. A tap stores the
 * chosen city index and a 15-minute update rate under the widget's keys, arms the alarm, asks
 * UpdateService to refresh the widget and returns RESULT_OK. Until a tap happens the result stays
 * RESULT_CANCELED. onDestroy stops the alarm when no city was chosen.
 */
package smsr.com.ms;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MeteosCreator extends ListActivity {

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set only after a city is saved; onDestroy checks it.
     */
    private Boolean result_ok = false;

    /** Handler on the creation of the activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creator);


        // Find what Id the widget was given
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId);

        // Force the result code, so if the configuration doesn't complete Cancel will
        // be returned
        setConfigureResult(RESULT_CANCELED);

        // Must have an Id, or don't do anything
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // Style
            View title = this.findViewById(android.R.id.title);
            // The title is styled only when the window provides it as a TextView.
            if (title instanceof TextView) {
                TextView tv = (TextView) title;

                int padding = (int) getResources().getDimension(
                        R.dimen.dialog_padding);
                tv.setSingleLine();
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(padding, padding, padding, padding);

                tv.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_dialog_menu_generic, 0, 0, 0);
                tv.setCompoundDrawablePadding(padding);
            }
            // List positions are indices into ams_locations, and the other classes reuse the same
            // index for the feed URL, short name and icon arrays.
            setListAdapter(new ArrayAdapter<>(this,
                    R.layout.creator_item,
                    getResources().getStringArray(R.array.ams_locations)));
        }
    }

    /** Set up what to do if they click on one of the items. */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position itself is stored as the city id.
        int city_id = position;

        int update_rate = 15;

        try {
            SharedPreferences settings = getSharedPreferences(MedAppWidget.PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(String.format(MedAppWidget.PREFS_UPDATE_RATE_FIELD_PATTERN, mAppWidgetId), update_rate);
            editor.putInt(String.format(MedAppWidget.PREFS_CITY_FIELD_PATTERN, mAppWidgetId), city_id);
            editor.putInt(String.format(MedAppWidget.PREFS_UPDATE_RESET_FIELD_PATTERN, mAppWidgetId), 1);
            editor.commit();
        } catch (Exception ex) {
            //
        }

        // Runs after the commit, so any later update broadcast finds the stored rate.
        MedAppWidget.resetAlarm(this, mAppWidgetId, update_rate);

        UpdateService.requestUpdate(new int[]{mAppWidgetId});
        Intent intent = new Intent(this, UpdateService.class);
        startService(intent);

        // Marking success before finish keeps onDestroy from cancelling the alarm just armed.
        result_ok = true;
        setConfigureResult(RESULT_OK);
        finish();
        super.onListItemClick(l, v, position, id);
    }

    /** Set the result code. */
    public void setConfigureResult(int resultCode) {
        // build the resulting intent and return the Id
        Intent intent = new Intent();
        // The widget host reads the id back from the result intent.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // A configuration that ended without a choice leaves no alarm behind.
        if (!result_ok) {
            MedAppWidget.stopAlarm(this, mAppWidgetId);
        }
        super.onDestroy();
    }
}
