/*
 * Shows a seven-day daily forecast for up to two positions, a stored "lat,lon" string and the
 * device's GPS fix, fetched from OpenWeatherMap. onCreateView styles the unit buttons and, once
 * coarse location permission is held, calls getLocations. getLocations builds one request URL per
 * usable position and hands the list to getWeathersData. That method fetches and parses each URL
 * in order on a background thread, storing each forecast as a list of string maps keyed by spinner
 * position. After every attempt it posts a UI update that fills the city spinner, the forecast
 * list and the unit buttons, and the static units value decides both the request units and the
 * labels added while parsing.
 */
package ga.app.radioafriquefrance.Weather;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.pnikosis.materialishprogress.ProgressWheel;

import ga.app.radioafriquefrance.App;
import ga.app.radioafriquefrance.AppService;
import ga.app.radioafriquefrance.MenuActivity;
import ga.app.radioafriquefrance.R;
import ga.app.radioafriquefrance.widgets.GPSTracker;
import ga.app.radioafriquefrance.widgets.InternetAvailability;
import ga.app.radioafriquefrance.widgets.JSONRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment {

    /**
     * Static, so the progress wheel is shared by every instance; the UI step checks it for null
     * before hiding it.
     */
    static ProgressWheel wheel;
    private String nameParam;
    /**
     * Preferences file that holds the last usable GPS position under "weatherposition".
     */
    public static final String PREFS_NAME = "prefs3ds";
    static ArrayList<HashMap<String, String>> weatherList;
    static String TAG = "App";
    Spinner spinner;
    Button celcius, fahrenheit;
    /**
     * Static and shared: getLocations sets it before any fetch starts, and the fetch thread and UI
     * step read it for labels and button state; it is "metric" or whatever AppService stores, such
     * as "imperial".
     */
    static String units;
    String appid;
    /**
     * Packs the menu title into the arguments under RESPONSENAME so onCreate can restore it; the
     * unit buttons use this to rebuild the fragment with the same title.
     */
    public static WeatherFragment newInstance(String namer) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putString(RESPONSENAME, namer);
        fragment.setArguments(args);
        return fragment;
    }
    View view;
    private static final String RESPONSENAME = "name";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            nameParam = getArguments().getString(RESPONSENAME);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_weather, container, false);
        MenuActivity.setTitleToolBar(AppService.applicationname,nameParam);
        MenuActivity.hideFavoriteIcon(false);
        wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        celcius = (Button) view.findViewById(R.id.celcius);
        fahrenheit= (Button) view.findViewById(R.id.fahrenheit);
        // Celsius starts with the title colour as background and Fahrenheit with the inverse; the
        // UI step later restyles both to match the actual units.
        celcius.setTypeface(App.font_light);
        celcius.setTextSize(20);
        celcius.setTextColor(Color.parseColor(AppService.mainbackground));
        celcius.setBackgroundColor(Color.parseColor(AppService.maintitle));
        fahrenheit.setTypeface(App.font_light);
        fahrenheit.setTextSize(20);
        fahrenheit.setBackgroundColor(Color.parseColor(AppService.mainbackground));
        fahrenheit.setTextColor(Color.parseColor(AppService.maintitle));
        spinner = (Spinner) view.findViewById(R.id.spinner);

        appid = AppService.weatherapikey;

        // getLocations is called here only when coarse location permission is already held;
        // otherwise only the permission request is made.
        if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
        else
        {
            getLocations();
        }

        return view;
    }


    /**
     * Collects at most two forecast URLs, first from the stored location string and then from GPS,
     * so their order fixes spinner positions: with both present the stored position is index 0 and
     * the GPS one index 1. Nothing is fetched when neither yields a URL.
     */
    private void getLocations()
    {
        ArrayList<String> locations = new ArrayList<>();
        String savedLocation = AppService.locationraw;
        if (savedLocation != null && savedLocation.length() > 0) {

            // Parse "lat,lon"
            String[] arr = savedLocation.split(",");
            double lat = 0.0;
            double lon = 0.0;
            // A string such as "48.85,2.35" splits into two parts, giving lat 48.85 and lon 2.35;
            // a string without a comma adds no URL.
            if (arr.length > 1) {
                lat = Double.parseDouble(arr[0]);
                lon = Double.parseDouble(arr[1]);
                units = AppService.getWeatherUnits();
                // Empty or missing stored units default to metric, so the request always names a
                // unit system.
                if (units == null || units.length() <= 0) {
                    units = "metric";
                }

                // cnt=7 asks for seven daily entries; the key comes from appid, set in
                // onCreateView.
                locations.add("http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + lat + "&lon="
                        + lon + "&cnt=7&units=" + units + "&mode=json&APPID="+appid);
            }
        }
        GPSTracker local = new GPSTracker(getActivity());
        if (local.canGetLocation()) // gps enabled
        {
            double latitude = 0, longitude;
            latitude = local.getLatitude();
            longitude = local.getLongitude();
            SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A zero latitude counts as no fix, and both coordinates are replaced by the saved
            // "lat&lon" pair, e.g. "48.85&2.35"; with nothing saved the default "0.0&0.0" gives
            // zeros, which the check below rejects.
            if (latitude == 0) {

                // fall back to the last saved position
                String location = prefs.getString("weatherposition", "0.0&0.0");
                String[] parts = location.split("&");
                latitude = Double.parseDouble(parts[0]);
                longitude = Double.parseDouble(parts[1]);

            }
            // Only a position with both coordinates non-zero is saved and requested; saving it
            // makes it the fallback for a later run without a fix.
            if (latitude != 0 && longitude != 0) {
                SharedPreferences.Editor saved_values = prefs.edit();
                String myweatherposition = latitude + "&" + longitude;
                saved_values.putString("weatherposition", myweatherposition);
                saved_values.apply();

                units = AppService.getWeatherUnits();
                if(units == null || units.length() <= 0)
                {
                    units = "metric";
                }

                locations.add("http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + latitude + "&lon="
                        + longitude + "&cnt=7&units="+units+"&mode=json&APPID="+appid);
            }
        }
        else
        {
            // With location unavailable, only the stored position, if any, is requested.
            local.showSettingsAlert();
        }
        if(locations != null && locations.size()>0)
        {
            getWeathersData(locations);
        }
    }


    /**
     * Runs every fetch on one new thread in list order, so parsing is sequential; the shared
     * collections are thread-safe types because the posted UI runnables read them on the main
     * thread while the fetch loop keeps adding.
     */
    private void getWeathersData(final ArrayList<String> locationsArr)
    {
        // citiesList feeds the spinner. mWeatherList keys each forecast list by its city's spinner
        // position as a string ("0", "1", ...), and a city is listed once its forecast has parsed.
        final List<String> citiesList = Collections.synchronizedList(new ArrayList<String>());
        // Read before the first city's selection below saves over it.
        final int savedPosition = AppService.getWeatherPosition();
        final ConcurrentHashMap<String,ArrayList<HashMap<String, String>>> mWeatherList = new ConcurrentHashMap<String,ArrayList<HashMap<String, String>>>();
        // check if you are connected or not
        if (InternetAvailability.isNetworkAvailable()) {
            // The wheel spins only when a fetch starts; the first UI update hides it.
            wheel.spin();
            Thread fetchThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    for (int i = 0; i < locationsArr.size(); i++) {
                        String json = JSONRetriever.mainGet(locationsArr.get(i));
                        // Any missing field or unparsable text that raises JSONException drops
                        // this whole location: no city and no forecast are added.
                        try {
                            JSONObject root = new JSONObject(json);
                            JSONObject cityJson = root.getJSONObject("city");

                            String city = cityJson.getString("name");
                            String country = cityJson.getString("country");
                            JSONArray data = root.getJSONArray("list");
                            // Each location gets its own list, so each mWeatherList entry, and
                            // each fragment's thread, keeps its own.
                            ArrayList<HashMap<String, String>> weatherList = new ArrayList<>();
                            for (int cnt = 0; cnt < data.length(); cnt++) {
                                JSONObject weatherObj = data.getJSONObject(cnt);

                                String dayTemp = weatherObj.getJSONObject("temp").getString("day");
                                String maxTemp = weatherObj.getJSONObject("temp").getString("max");
                                String minTemp = weatherObj.getJSONObject("temp").getString("min");
                                String date = weatherObj.getString("dt");
                                String icon = weatherObj.getJSONArray("weather").getJSONObject(0).getString("icon");
                                String des = weatherObj.getJSONArray("weather").getJSONObject(0).getString("description");
                                String humidity = weatherObj.getString("humidity");
                                String speed = weatherObj.getString("speed");
                                // Wind speed gets " mps" for metric and " mph" otherwise, and the
                                // temperature tag picks the c or f string resource by the same
                                // test.
                                String unit1 = " mph";
                                String unitTag = App.getContext().getResources().getString(R.string.f);
                                if (units != null && units.equals("metric")) {
                                    unitTag = App.getContext().getResources().getString(R.string.c);
                                    unit1 = " mps";
                                }
                                HashMap<String, String> map = new HashMap<>();
                                map.put("icon", icon);
                                map.put("dt", date);
                                map.put("max", maxTemp);
                                map.put("min", minTemp);
                                // "degree" joins the day temperature, the unit tag and, on a
                                // second line, the description; "max" and "min" stay bare numbers
                                // and humidity gains a percent sign, so "80" becomes "80%".
                                map.put("degree", dayTemp + unitTag+"\n"+des);
                                map.put("humidity", humidity + "%");
                                map.put("speed", speed + unit1);
                                weatherList.add(map);
                            }
                            // The key is taken before the city is added, so it equals the index
                            // the city gets in the spinner: with one city already listed the key
                            // is "1" and the new city lands at index 1. A failed location adds
                            // neither, so keys stay contiguous; if the first URL fails, the second
                            // one's forecast is keyed "0".
                            mWeatherList.put(String.valueOf(citiesList.size()),weatherList);
                            citiesList.add(city + " (" + country + ")");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally
                        {
                            // The finally block posts a UI update after every location, failed or
                            // not, but only while the fragment is still attached to an activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ListView listView = (ListView) view.findViewById(R.id.listView);
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                listView.setSelector(App.getContext().getResources().getDrawable(android.R.color.transparent));
                                            }
                                        // The spinner and unit buttons are set up only once a
                                        // location has parsed.
                                        if (mWeatherList.get("0") != null)
                                        {
                                            // Rebuilt on each update from a copy of citiesList, so
                                            // the spinner grows as later locations parse without
                                            // the adapter holding the list the thread is still
                                            // adding to.
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(citiesList));
                                            spinner.setAdapter(adapter);
                                            // This restores the last chosen city once it is listed.
                                            // Every selection is saved and swaps the list to that
                                            // city's forecast.
                                            if (savedPosition < adapter.getCount()) {
                                                spinner.setSelection(savedPosition);
                                            }
                                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                public void onItemSelected(AdapterView<?> parent, View view,
                                                                           int position, long id) {
                                                    // Saving the position here lets the next instance
                                                    // reopen on the same city.
                                                    AppService.setWeatherPosition(position);
                                                    // The spinner position maps straight to an
                                                    // mWeatherList key because keys were assigned in the
                                                    // same order cities were listed.
                                                    WeatherAdapter adapter = new WeatherAdapter(getActivity(), R.layout.weather_row, mWeatherList.get(String.valueOf(position)));
                                                    listView.setAdapter(adapter);
                                                }
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    // do nothing
                                                }
                                            });
                                            // The button for the active unit system is disabled
                                            // and shown with the title-colour background; the
                                            // other stays enabled with the plain background.
                                            if (units != null && units.equals("metric")) {
                                                celcius.setEnabled(false);
                                                fahrenheit.setEnabled(true);
                                                fahrenheit.setBackgroundColor(Color.parseColor(AppService.mainbackground));
                                                fahrenheit.setTextColor(Color.parseColor(AppService.maintitle));

                                                celcius.setTextColor(Color.parseColor(AppService.mainbackground));
                                                celcius.setBackgroundColor(Color.parseColor(AppService.maintitle));
                                            }
                                            else {
                                                celcius.setEnabled(true);
                                                fahrenheit.setEnabled(false);

                                                celcius.setBackgroundColor(Color.parseColor(AppService.mainbackground));
                                                celcius.setTextColor(Color.parseColor(AppService.maintitle));

                                                fahrenheit.setTextColor(Color.parseColor(AppService.mainbackground));
                                                fahrenheit.setBackgroundColor(Color.parseColor(AppService.maintitle));
                                            }
                                            celcius.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Switching units stores the choice and replaces
                                                    // this fragment with a fresh one, which refetches
                                                    // every location with the new units; the back stack
                                                    // entry lets Back return to the previous view.
                                                    AppService.setWeatherUnits("metric");
                                                    WeatherFragment frag2 = WeatherFragment.newInstance(nameParam);
                                                    MenuActivity.fm.beginTransaction().replace(R.id.content_frame, frag2).addToBackStack(null).commit();
                                                }
                                            });
                                            fahrenheit.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AppService.setWeatherUnits("imperial");
                                                    WeatherFragment frag2 = WeatherFragment.newInstance(nameParam);
                                                    MenuActivity.fm.beginTransaction().replace(R.id.content_frame, frag2).addToBackStack(null).commit();
                                                }
                                            });
                                        }
                                        // Runs after every attempt, so the wheel is hidden after
                                        // the first location even while later ones are still being
                                        // fetched.
                                        if (wheel != null) {
                                            wheel.setProgress(1.0f);
                                            wheel.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
            fetchThread.start();
        }
        else
        {
            // Without a network no thread starts and the wheel never spins; only the stored
            // no-internet message is shown.
            MenuActivity.setCrouton(AppService.nointernet, "error");
        }
    }

    /**
     * Both lifecycle overrides only call through to the superclass; the fetch thread's getActivity
     * check is what keeps its UI step off a detached fragment.
     */
    public void onDestroyView()
    {
        super.onDestroyView();
    }
    public void onDestroy()
    {
        super.onDestroy();
    }

}
