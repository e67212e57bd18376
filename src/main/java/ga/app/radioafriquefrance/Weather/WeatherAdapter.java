/*
 * Fills one list row per forecast day from a map of strings: "dt", in epoch seconds, becomes a
 * short weekday-day-month date, the first two characters of "icon" pick the image level, and the
 * other values are shown as they are.
 */
package ga.app.radioafriquefrance.Weather;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ga.app.radioafriquefrance.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WeatherAdapter extends ArrayAdapter<HashMap<String, String>> {

    int resource;

    public WeatherAdapter(Context context, int resource, ArrayList<HashMap<String, String>> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the constructor's layout only
        // otherwise, without attaching it to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // Example: "dt" "1700000000" times 1000 gives the milliseconds DateFormat expects; a
        // missing or non-numeric "dt" or icon prefix throws here.
        HashMap<String, String> map = getItem(position);
        ((TextView) convertView.findViewById(R.id.date)).setText(DateFormat.format("EEE d MMM", Long.parseLong(map.get("dt")) * 1000));
        // the icon code's two digits ("10d" -> 10) pick the placeholder shape
        ((ImageView) convertView.findViewById(R.id.icon)).setImageLevel(Integer.parseInt(map.get("icon").substring(0, 2)));
        ((TextView) convertView.findViewById(R.id.degree)).setText(map.get("degree"));
        ((TextView) convertView.findViewById(R.id.max)).setText(map.get("max"));
        ((TextView) convertView.findViewById(R.id.min)).setText(map.get("min"));
        ((TextView) convertView.findViewById(R.id.humidity)).setText(map.get("humidity"));
        ((TextView) convertView.findViewById(R.id.speed)).setText(map.get("speed"));
        return convertView;
    }
}
