/*
 * Holds fixed strings for the app name, colours, API key, default position and offline message,
 * and reads and writes the unit system and chosen city index in the private preferences file named
 * by WeatherFragment. Every preference call goes through App's static context, so it works only
 * after App.onCreate has run.
 */
package ga.app.radioafriquefrance;

import android.content.Context;
import android.content.SharedPreferences;

import ga.app.radioafriquefrance.Weather.WeatherFragment;

public class AppService {

    public static String applicationname = "Weather";
    public static String mainbackground = "#FFFFFF";
    public static String maintitle = "#1565C0";
    public static String weatherapikey = "";
    // "lat,lon" of the default city, Libreville
    public static String locationraw = "0.39,9.45";
    public static String nointernet = "No internet connection";

    static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(WeatherFragment.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getWeatherUnits() {
        // Returns "metric" when nothing is saved yet; the tests also store "imperial".
        return prefs().getString("weatherunits", "metric");
    }

    public static void setWeatherUnits(String units) {
        prefs().edit().putString("weatherunits", units).apply();
    }

    // "weatherposition" holds the GPS position, so the spinner index has its own key
    public static int getWeatherPosition() {
        // Index 0, the first spinner entry, is the fallback when nothing is saved.
        return prefs().getInt("weatherindex", 0);
    }

    public static void setWeatherPosition(int position) {
        prefs().edit().putInt("weatherindex", position).apply();
    }
}
