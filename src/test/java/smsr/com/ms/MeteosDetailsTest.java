/*
 * Opens MeteosDetails through TestHost, whose HTTP server answers the app's feed URLs from local
 * files by way of the http proxy properties. With a widget id, the screen shows the station
 * configured for that widget and redraws the widget. With a "meteos_pos" index, it shows the
 * station at that position. A failed fetch or a lost connection gives a toast, and an unconfigured
 * widget id closes the screen.
 */
package smsr.com.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the details screen of a station. */
@RunWith(RobolectricTestRunner.class)
public class MeteosDetailsTest extends TestHost {

    @Test
    public void openedFromAWidgetShowsItsStationAndRedrawsIt() throws Exception {
        serve(FEEDS);
        configure(7, 1);

        // The intent holds only the widget id, so the station must come from what configure(7, 1)
        // stored.
        MeteosDetails details = openDetails(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        View screen = details.getWindow().getDecorView();
        assertEquals("Pančevo", details.getTitle().toString());
        // Values appear lower-cased, as "3.1 °c" and "1019.2 hpa".
        assertEquals("3.1 °c", text(screen, R.id.mTemperatura));
        assertEquals("1019.2 hpa", text(screen, R.id.mPritisak));
        assertEquals("88 %", text(screen, R.id.mVlaznost));
        assertEquals("5 m/s", text(screen, R.id.mVetar));
        assertEquals("12.12.2026", text(screen, R.id.mDatum));
        assertEquals("07:00", text(screen, R.id.mVreme));
        // No UpdateService run happens here, so "PA" on the widget shows the details screen drew
        // it.
        assertEquals("PA", text(widget(7), R.id.location));
    }

    @Test
    public void openedWithAStationIndexShowsThatStation() throws Exception {
        serve(FEEDS);

        // Index 0 is Beograd, the first station in MeteosCreator's list.
        MeteosDetails details = openDetails(new Intent().putExtra("meteos_pos", 0));

        assertEquals("Beograd", details.getTitle().toString());
        assertEquals("4.2 °c", text(details.getWindow().getDecorView(), R.id.mTemperatura));
    }

    @Test
    public void failuresAreToldOrCloseTheScreen() throws Exception {
        // Every feed path 404s from an empty folder, so the fetch fails.
        serve(folder.getRoot().toPath());

        openDetails(new Intent().putExtra("meteos_pos", 0));
        assertEquals("Doslo je do greske u očitavanju podataka, pokušajte ponovo!",
                ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // Removing both mobile and Wi-Fi network info leaves the app with no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        openDetails(new Intent().putExtra("meteos_pos", 0));
        assertEquals("Internet konekcija u prekidu, pokušajte kasnije!", ShadowToast.getTextOfLatestToast());

        // Id 9 was never configured. The screen is built directly, without waiting on a fetch
        // dialog.
        MeteosDetails unconfigured = Robolectric.buildActivity(MeteosDetails.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)).setup().get();
        assertTrue(unconfigured.isFinishing());
    }
}
