/*
 * Hosts the weather screen: on first creation it puts a WeatherFragment into the content frame. It
 * keeps the fragment manager and toolbar views in static fields so code without a reference to the
 * activity can set the title and subtitle, show or hide the favourite icon and show messages.
 * These fields point at the most recently created activity and are null before its onCreate.
 */
package ga.app.radioafriquefrance;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ga.app.radioafriquefrance.Weather.WeatherFragment;

public class MenuActivity extends FragmentActivity {

    public static FragmentManager fm;
    static TextView title, subtitle;
    static ImageView favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        favorite = (ImageView) findViewById(R.id.favorite);
        fm = getSupportFragmentManager();
        // After a recreation the system restores the fragment itself, so a new one is placed only
        // when there is no saved state.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.content_frame, WeatherFragment.newInstance(getString(R.string.weather))).commit();
        }
    }

    public static void setTitleToolBar(String name, String sub) {
        title.setText(name);
        subtitle.setText(sub);
    }

    public static void hideFavoriteIcon(boolean hide) {
        favorite.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * The type argument is ignored; each message becomes a long Toast on the application context.
     */
    public static void setCrouton(String text, String type) {
        Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show();
    }
}
