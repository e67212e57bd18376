/*
 * Reports whether the device has an active network that is connected, using the application
 * context; no active network counts as offline.
 */
package ga.app.radioafriquefrance.widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ga.app.radioafriquefrance.App;

public class InternetAvailability {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
