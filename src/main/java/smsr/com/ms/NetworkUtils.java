/*
 * Reports whether the mobile or the Wi-Fi network is connected or connecting, returning false only
 * when both are absent or down.
 */
package smsr.com.ms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static Boolean isNetworkOK(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Devices without a given radio report null for that network type
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Either network alone is enough for the fetch to proceed.
		if((mobile == null || !mobile.isConnectedOrConnecting()) && (wifi == null || !wifi.isConnectedOrConnecting())) {
			return false;
		}
		
		return true;
	}
}
