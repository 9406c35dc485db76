/*
 * Activity showing the latest observation for one city. It is opened either from a widget, which
 * reads the city from the widget's stored keys, or with a 'meteos_pos' extra. onCreate resolves
 * the city index to a feed URL, shows a progress dialog and starts run on a worker thread. run
 * fetches and parses through DefaultHandler and reports a code to a Handler created on the main
 * thread. The Handler fills the text views, pushes a fresh layout for widget launches, or shows a
 * toast on failure. onPause drops the Handler, so a result arriving later is discarded.
 */
package smsr.com.ms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

public class MeteosDetails extends Activity implements Runnable {

    private String meteo_url;

    private ProgressDialog pd;

    private TextView twTemp;

    /**
     * Each activity instance has its own parser, whose currentArticle the Handler reads after run
     * finishes.
     */
    DefaultHandler handler_data = new DefaultHandler();

    Boolean from_widget = false;

    /**
     * Index into the city arrays, also passed to buildUpdate for the widget layout.
     */
    private int city_id = -1;
    private int appWidgetId = -1;

    private Handler handler = null;


    /**
     * Runs on the worker thread and touches no views. It reports through message codes: 1 for data
     * parsed, 2 for no network, 0 for a fetch or parse failure.
     */
    public void run() {
        Boolean result = false;
        Boolean no_network = false;

        if (NetworkUtils.isNetworkOK(this)) {
            URL articles;
            try {
                articles = new URL(meteo_url);

                handler_data.updateArticles(articles);

                // fetching.
                if (handler_data.currentArticle.description != null) {
                    result = true;
                }
            } catch (MalformedURLException e) {
                //
            }
        } else {
            no_network = true;
        }

        // if a handler is present, send toast
        if (handler != null) {
            try {
                if (result) {
                    handler.sendEmptyMessage(1);
                } else if (no_network) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                //
            }
        }
    }

    /**
     * Add the handler to the GUI that can communicate with the main thread
     * required since sub thread can't show toast
     */
    private void addHandler() {
        // new Handler() binds to the calling thread's looper, and addHandler is called only from
        // onCreate and onResume, which run on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // close progress
                pd.dismiss();
                if (message.what == 1) {

                    twTemp = MeteosDetails.this.findViewById(R.id.mTemperatura);
                    TextView twPritisak = MeteosDetails.this.findViewById(R.id.mPritisak);
                    TextView twVlaznost = MeteosDetails.this.findViewById(R.id.mVlaznost);
                    TextView twVetar = MeteosDetails.this.findViewById(R.id.mVetar);
                    TextView twDatum = MeteosDetails.this.findViewById(R.id.mDatum);
                    TextView twVreme = MeteosDetails.this.findViewById(R.id.mVreme);


                    twTemp.setText(handler_data.currentArticle.temperatura);
                    twPritisak.setText(handler_data.currentArticle.pritisak);
                    twVlaznost.setText(handler_data.currentArticle.vlaga);
                    twVetar.setText(handler_data.currentArticle.brzina_vetra);
                    twDatum.setText(handler_data.currentArticle.datum);
                    twVreme.setText(handler_data.currentArticle.vreme);


                    // Only widget launches refresh the home-screen widget, reusing the data
                    // already fetched here.
                    if (from_widget) {
                        try {
                            RemoteViews views = MedAppWidget.buildUpdate(MeteosDetails.this, handler_data.currentArticle, appWidgetId, city_id);

                            if (views != null) {
                                // Push update for this widget to the home screen
                                AppWidgetManager manager = AppWidgetManager.getInstance(MeteosDetails.this);
                                manager.updateAppWidget(appWidgetId, views);
                            }

                        } catch (Exception e) {
                            //
                        }
                    }


                } else if (message.what == 2) {
                    Toast toast = Toast.makeText(MeteosDetails.this, "Internet konekcija u prekidu, pokušajte kasnije!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else if (message.what == 0) {
                    Toast toast = Toast.makeText(MeteosDetails.this, "Doslo je do greske u očitavanju podataka, pokušajte ponovo!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Widens the window to its parent's full width.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

        // The Handler must exist before the worker thread starts so run can report back.
        addHandler();

        // fetch parameters from intent.

        Bundle extras = this.getIntent().getExtras();
        int pos = -1;

        if (extras != null) {
            // A widget id extra takes precedence over meteos_pos.
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                //from widget
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

                // Must have an Id, or don't do anything
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    finish();
                    return;
                } else {

                    SharedPreferences settings = this.getSharedPreferences(MedAppWidget.PREFS_NAME, 0);

                    // MeteosCreator writes the update-rate key when a city is chosen, and
                    // onDeleted removes it. A value of -1 here therefore means the widget has no
                    // saved configuration, and the activity closes.
                    if (settings.getInt(String.format(MedAppWidget.PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), -1) == -1) {
                        finish();
                        return;
                    }

                    // A missing city key falls back to index 0.
                    pos = settings.getInt(String.format(MedAppWidget.PREFS_CITY_FIELD_PATTERN, appWidgetId), 0);

                    from_widget = true;

                }


            } else if (extras.containsKey("meteos_pos")) {
                pos = extras.getInt("meteos_pos");
            }


            // pos stays -1 when neither extra is present, and the activity closes without
            // fetching.
            if (pos != -1) {
                try {

                    // Any failure here, such as pos beyond the two-entry icon array, is swallowed
                    // so the fetch still starts.
                    View title = this.findViewById(android.R.id.title);
                    if (title instanceof TextView) {
                        TextView tv = (TextView) title;

                        int padding = (int) getResources().getDimension(
                                R.dimen.dialog_padding);
                        tv.setSingleLine();
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setPadding(padding, padding, padding, padding);

                        tv.setCompoundDrawablesWithIntrinsicBounds(
                                ImageRes.img[pos], 0, 0, 0);
                        tv.setCompoundDrawablePadding(padding);
                    }

                } catch (Exception e) {
                    //
                }

                // The same pos selects the feed URL from ams_list and the name from ams_locations,
                // so the two arrays must stay aligned.
                meteo_url = getResources().getStringArray(R.array.ams_list)[pos];

                String city_name = getResources().getStringArray(R.array.ams_locations)[pos];

                setTitle(city_name);

                city_id = pos;

                // Indeterminate and cancelable; the Handler dismisses it when any result arrives.
                pd = ProgressDialog.show(this, null,
                        "Osvežavanje podataka...", true, true);

                // fetch property in sub thread.
                Thread thread = new Thread(this);
                thread.start();
            } else {
                finish();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A result sent while paused was dropped; the new Handler only receives results sent after
        // resume.
        if (handler == null) {
            this.addHandler();
        }
    }

    @Override
    protected void onPause() {
        //to avoid unhandled threads if sub thread try to do something after activity is over.
        handler = null;
        super.onPause();
    }
}
