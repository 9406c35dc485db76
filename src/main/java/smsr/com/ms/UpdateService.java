/*
 * Refreshes home-screen widgets in the background. Callers queue widget ids, and onStart can queue
 * every MedAppWidget id, then starts one worker thread if none is running. The worker drains the
 * shared static queue under sLock. For each widget that was never refreshed, is flagged for reset,
 * or is old enough, it fetches the feed URL picked by the stored city index, saves the
 * description, pushes new RemoteViews and stamps the refresh time. The service stops itself once
 * the queue is empty.
 */
package smsr.com.ms;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {
	
	public static final String ACTION_UPDATE_ALL = "smsr.com.ms.UPDATE_ALL";
	/**
	 * Minimum gap between refreshes of one widget: 2*60*1000 = 120000 ms, two minutes.
	 */
	private static final int TIME_LAG = 2*60*1000;

	/**
	 * Guards the queue and the running flag, which onStart callers and the worker thread share.
	 */
	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Queues the given widget ids for update.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			// Duplicates are kept, so a widget queued twice is visited twice, though the second
			// visit is usually skipped by the time check.
			for (int appWidgetId: appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Keep processing more widget updates until we don't
	 * have any left in our queue.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			// Clearing the flag under the same lock as the emptiness check means an onStart
			// arriving after the queue drains sees no thread running and starts a new one.
			boolean hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) {
				sThreadRunning = false;
			}
			return hasMore;
		}
	}

	private static int getNextUpdate() {
		synchronized (sLock) {
			// Returns 0 for an empty queue; the single worker only calls this after hasMoreUpdates
			// returned true.
			return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
		}
	}

/**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Check, if we were asked to update everything (a sticky restart brings no intent)
		if (intent != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
			// Update all MeteoWidgets
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			requestUpdate(appWidgetManager.getAppWidgetIds(new ComponentName(this,
					MedAppWidget.class)));
		}

		synchronized (sLock) {
			// At most one worker thread runs at a time.
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}
   
	
	/**
	* {@inheritDoc}
	*/
	public void run() {
		// Redraw MeteoWidget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		while (UpdateService.hasMoreUpdates()) {
			
			int appWidgetId = UpdateService.getNextUpdate();
			try {
				
				SharedPreferences config = getSharedPreferences(MedAppWidget.PREFS_NAME, 0);

				// Update the widget
				long vreme_prethodno = config.getLong(String.format(MedAppWidget.PREFS_UPDATE_FIELD_PATTERN, appWidgetId), 0);
				
				int vreme_reset = config.getInt(String.format(MedAppWidget.PREFS_UPDATE_RESET_FIELD_PATTERN, appWidgetId), 0);
				
				// Example: last refresh at 1000000 and now 1100000 gives 100000 < 120000, so the
				// widget is skipped unless it was never refreshed (0) or its reset flag is 1.
				if ( vreme_prethodno == 0 || vreme_reset == 1 || ( (System.currentTimeMillis() - vreme_prethodno) >= TIME_LAG) ) {
					// The reset flag is consumed, so it forces only one refresh.
					if ( vreme_reset == 1 ) {
						try {
						    SharedPreferences.Editor configEditor = config.edit();
						    configEditor.putInt(String.format(MedAppWidget.PREFS_UPDATE_RESET_FIELD_PATTERN, appWidgetId), 0 );
						    configEditor.commit();
						} catch ( Exception e ) { }
					}
					
					int update_rate = config.getInt(String.format(MedAppWidget.PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), -1);
					
					int city_id = 0;
					
					// A widget with no stored update rate gets default settings here and uses city
					// index 0.
					if ( update_rate != -1 ) {
						city_id = config.getInt(String.format(MedAppWidget.PREFS_CITY_FIELD_PATTERN, appWidgetId), 0);
					} else {
					    SharedPreferences.Editor configEditor = config.edit();
					    // Stores a default rate of 20 and city index 0, so later passes read these
					    // settings.
					    configEditor.putInt(String.format(MedAppWidget.PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), 20 );
					    configEditor.putInt(String.format(MedAppWidget.PREFS_CITY_FIELD_PATTERN, appWidgetId), city_id );
					    configEditor.commit();
					}


					String[] meteos_list = getResources().getStringArray(R.array.ams_list);
					// An index past the array end throws, and the outer catch skips this widget.
					String meteo_url = meteos_list[city_id];

					DefaultHandler ah = new DefaultHandler();
					ah.updateArticles( new URL(meteo_url) );
					
					// With no description, nothing is pushed and no time is stamped, so the next
					// request for this widget tries again at once.
					if (ah.currentArticle.description != null) {
						
					    try {
						    SharedPreferences.Editor configEditor = config.edit();
						    configEditor.putString(String.format(MedAppWidget.PREFS_DESCRIPTION_FIELD_PATTERN, appWidgetId), ah.currentArticle.description );
						    configEditor.commit();
						} catch ( Exception e ) { }
						
						
						// Build an update to remote views
						String provider = appWidgetManager.getAppWidgetInfo(appWidgetId).provider.getClassName();
						RemoteViews updateViews = null;
						
						// Only widgets of the MedAppWidget provider get built views.
						if (provider.equals(MedAppWidget.class.getName())) {
							updateViews = MedAppWidget.buildUpdate(this, ah.currentArticle, appWidgetId, city_id);
						}
						
						// If we actually updated the appwidget, pass the remote views object
						// off to the app widget manager.
						if (updateViews != null) {
							appWidgetManager.updateAppWidget(appWidgetId, updateViews);
						}
						
						// Upisi novo vreme zadnjeg update-ta
					    SharedPreferences.Editor configEditor = config.edit();
					    // Stamped even when no views were pushed, which starts the two-minute gap.
					    configEditor.putLong(String.format(MedAppWidget.PREFS_UPDATE_FIELD_PATTERN, appWidgetId), System.currentTimeMillis() );
					    configEditor.commit();
					    
					}
					
				}
				
			} catch ( Exception e ) { }
		}
		
		// Runs after hasMoreUpdates has found the queue empty and cleared the running flag.
		stopSelf();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IBinder onBind(Intent intent) {
   		// We don't need to bind to this service
   		return null;
   }

}
