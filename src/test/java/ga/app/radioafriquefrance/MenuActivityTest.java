/*
 * Robolectric tests that run MenuActivity with its weather fragment end to end against the local
 * forecast server, started once for the class. Each test starts with coarse location granted and a
 * GPS fix in Paris, then waits on the main looper until the city spinner, the seven-row list and
 * the progress wheel settle. The tests vary one input at a time (the fix, the units, the network,
 * the providers, the permission or the default position) and check what is shown, saved, requested
 * or launched.
 */
package ga.app.radioafriquefrance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.sun.net.httpserver.HttpServer;

import ga.app.radioafriquefrance.Weather.WeatherFragment;
import ga.app.radioafriquefrance.widgets.JSONRetriever;
import stubs.WeatherServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Starts MenuActivity as the launcher does, against stubs/WeatherServer.java behind the http proxy.
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Shared by every test in the class; it is started and stopped only once.
     */
    static HttpServer server;
    Application app;
    LocationManager locationManager;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binds to the port given as the http.proxyPort system property, so requests the app sends
        // through the proxy land here; without that property Integer.getInteger returns null and
        // the unboxing throws.
        server = WeatherServer.start(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops at once without waiting for exchanges still open.
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; noPermissionRequestsItAndFetchesNothing denies it again to take
        // the other path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The server maps this fix to Paris (FR), which the tests expect as the spinner entry
        // after the default Libreville.
        setFix(48.85, 2.35);
    }

    void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Only the GPS provider gets the fix, and a latitude of 0 clears it to null rather than
        // setting a position.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, latitude == 0 ? null : fix);
    }

    // Runs what the fragment's thread posts to the UI until done, for 10 s at most.
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The main looper is paused, so posted UI work runs only when idled; the real sleep
            // gives the fetching thread time, since idleFor advances only the fake clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // On timeout the loop ends without failing, leaving the caller's own assertions to
            // report it.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    static void awaitLoaded(MenuActivity activity, int cities) throws InterruptedException {
        // Loaded means the spinner holds the expected number of cities, the list has seven rows
        // and the wheel is hidden, all at the same check.
        await(() -> ((Spinner) activity.findViewById(R.id.spinner)).getCount() == cities
                && ((ListView) activity.findViewById(R.id.listView)).getCount() == 7
                && activity.findViewById(R.id.progress_wheel).getVisibility() == View.INVISIBLE);
    }

    /**
     * setupActivity runs create, start and resume before the wait begins.
     */
    static MenuActivity startLoaded(int cities) throws InterruptedException {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        awaitLoaded(activity, cities);
        return activity;
    }

    static String row(MenuActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.listView);
        // Builds a fresh row from the adapter rather than reading on-screen children, so rows that
        // are not laid out can still be checked.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsWeatherScreenInTitleRow() {
        // Asserts right after setup without awaiting any fetch.
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        assertTrue(MenuActivity.fm.findFragmentById(R.id.content_frame) instanceof WeatherFragment);
        assertEquals(AppService.applicationname, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Weather forecast", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite).getVisibility());
        Button celcius = activity.findViewById(R.id.celcius);
        // The Celsius button takes the title colour as background and the page colour as text, and
        // uses the very Typeface instance built in App.onCreate.
        assertEquals(Color.parseColor(AppService.maintitle), ((ColorDrawable) celcius.getBackground()).getColor());
        assertEquals(Color.parseColor(AppService.mainbackground), celcius.getCurrentTextColor());
        assertNotNull(App.font_light);
        assertSame(App.font_light, celcius.getTypeface());
    }

    @Test
    public void forecastListsBothCitiesAndSevenDays() throws Exception {
        MenuActivity activity = startLoaded(2);
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("Libreville (GA)", spinner.getItemAtPosition(0));
        assertEquals("Paris (FR)", spinner.getItemAtPosition(1));
        // The degree text is a decimal temperature, °C, a line break and a lowercase sky
        // description such as "clear sky" from the server.
        assertTrue(row(activity, 0, R.id.degree).matches("-?\\d+\\.\\d+°C\n[a-z ]+"));
        assertTrue(row(activity, 6, R.id.humidity).matches("\\d+%"));
        // Metric wind arrives in m/s and is shown with the unit "mps".
        assertTrue(row(activity, 6, R.id.speed).matches("\\d+\\.\\d+ mps"));
        assertFalse(row(activity, 6, R.id.date).isEmpty());
        ListView list = activity.findViewById(R.id.listView);
        // A level above 0 shows the adapter parsed the icon digits; the server's codes run from 01
        // to 13.
        assertTrue(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon)).getDrawable().getLevel() > 0);
    }

    @Test
    public void fixIsSavedAndUsedWhenLocationHasNone() throws Exception {
        // Oslo's coordinates, which the server resolves to Oslo (NO).
        setFix(59.91, 10.75);
        startLoaded(2);
        // The fix is saved as "lat&lon" under weatherposition, while the spinner index uses
        // weatherindex.
        assertEquals("59.91&10.75", app.getSharedPreferences(WeatherFragment.PREFS_NAME, Context.MODE_PRIVATE).getString("weatherposition", null));
        // With no fix on the next start, the saved Oslo position still names the second city.
        setFix(0, 0);
        assertEquals("Oslo (NO)", ((Spinner) startLoaded(2).findViewById(R.id.spinner)).getItemAtPosition(1));
    }

    @Test
    public void chosenCityShowsItsForecastAndIsRestored() throws Exception {
        MenuActivity activity = startLoaded(2);
        String libreville = row(activity, 0, R.id.degree);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // The first row changing shows the Paris forecast has replaced Libreville's.
        await(() -> !row(activity, 0, R.id.degree).equals(libreville));
        // The chosen index is saved through AppService, and the next activity restores both
        // selection and forecast.
        assertEquals(1, AppService.getWeatherPosition());
        String paris = row(activity, 0, R.id.degree);
        MenuActivity again = startLoaded(2);
        // The restored forecast comes from a background fetch, so the test waits for it before
        // comparing.
        await(() -> row(again, 0, R.id.degree).equals(paris));
        assertEquals(paris, row(again, 0, R.id.degree));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void unitButtonsFetchAgainAndKeepTheUnit() throws Exception {
        MenuActivity activity = startLoaded(2);
        // Clicking Fahrenheit fetches again with imperial units; the server then sends °F and
        // miles per hour, and the clicked button is disabled while Celsius is enabled.
        activity.findViewById(R.id.fahrenheit).performClick();
        awaitLoaded(activity, 2);
        assertEquals("imperial", AppService.getWeatherUnits());
        assertTrue(row(activity, 0, R.id.degree).contains("°F\n"));
        assertTrue(row(activity, 0, R.id.speed).endsWith(" mph"));
        assertFalse(activity.findViewById(R.id.fahrenheit).isEnabled());
        assertTrue(activity.findViewById(R.id.celcius).isEnabled());
        // A new activity starts in the saved unit; clicking Celsius switches back and disables
        // that button instead.
        MenuActivity again = startLoaded(2);
        assertTrue(row(again, 0, R.id.degree).contains("°F\n"));
        again.findViewById(R.id.celcius).performClick();
        awaitLoaded(again, 2);
        assertTrue(row(again, 0, R.id.degree).contains("°C\n"));
        assertFalse(again.findViewById(R.id.celcius).isEnabled());
    }

    @Test
    public void noNetworkShowsTheMessageAndFetchesNothing() {
        // A null active network makes InternetAvailability report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(AppService.nointernet, ShadowToast.getTextOfLatestToast());
        // The wheel never spinning shows no fetch was started.
        assertFalse(((ProgressWheel) activity.findViewById(R.id.progress_wheel)).isSpinning());
    }

    @Test
    public void locationOffOffersSettingsAndLoadsDefaultCity() throws Exception {
        // With both providers off, only the default city is listed and a settings dialog appears.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MenuActivity activity = startLoaded(1);
        assertEquals("Libreville (GA)", ((Spinner) activity.findViewById(R.id.spinner)).getItemAtPosition(0));
        // Clicking the dialog's positive button and idling the looper starts the location-settings
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noPermissionRequestsItAndFetchesNothing() {
        // Overrides the grant from setUp; the activity then requests coarse location and no fetch
        // starts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(((ProgressWheel) activity.findViewById(R.id.progress_wheel)).isSpinning());
    }

    @Test
    public void refusedAnswerStopsTheWheel() throws Exception {
        String saved = AppService.locationraw;
        // A latitude of 95 is out of range, so the server answers with status 400.
        AppService.locationraw = "95,9";
        // Only GPS is switched off; the network provider stays enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        try {
            MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
            await(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.INVISIBLE);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_wheel).getVisibility());
            // No adapter on the spinner means nothing was listed from the refused answer.
            assertNull(((Spinner) activity.findViewById(R.id.spinner)).getAdapter());
            // HttpURLConnection throws on a 400 status, so mainGet returns the empty body it had
            // gathered.
            assertEquals("", JSONRetriever.mainGet("http://api.openweathermap.org/data/2.5/forecast/daily?lat=95&lon=9"));
            // The refused first city leaves the fixed one to list and show.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            assertEquals("Paris (FR)", ((Spinner) startLoaded(1).findViewById(R.id.spinner)).getItemAtPosition(0));
        } finally {
            // locationraw is static, so it is restored even when an assertion fails, keeping the
            // default for later tests.
            AppService.locationraw = saved;
        }
    }
}
