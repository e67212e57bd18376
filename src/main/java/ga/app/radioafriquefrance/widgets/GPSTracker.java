/*
 * Reads the last known position of the network and GPS providers once, in the constructor, and
 * serves it from there; no updates are requested afterwards. Separately it tells whether either
 * provider is switched on and can show a dialog leading to the location settings.
 */
package ga.app.radioafriquefrance.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import ga.app.radioafriquefrance.R;

public class GPSTracker {

    Context context;
    LocationManager locationManager;
    Location location;

    // Called only once the location permission is granted.
    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is read second, so its fix wins when both have one; a null result never clears a fix
        // found earlier.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                location = last;
            }
        }
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        // With no fix from either provider both getters return 0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * The context must be able to show a dialog, such as an activity; the positive button opens
     * the system location settings and cancel only closes the dialog.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps_title)
                .setMessage(R.string.gps_message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
