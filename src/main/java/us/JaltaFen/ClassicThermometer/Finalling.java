/*
 * Shows the outdoor temperature where the device is. onCreate takes the last known GPS fix, or
 * else the network fix, and hands it to a GetTemperature task. With neither fix, it shows a prompt
 * and listens on every enabled provider until the first update starts that task. The task fetches
 * the current temperature in °C on a background thread, and onPostExecute converts it to the unit
 * saved under "degrees" and writes it into the temperature view. The listener is removed on its
 * first update and again in onDestroy.
 */
package us.JaltaFen.ClassicThermometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Shows the current outdoor temperature at the device's location, in the unit stored by
 * AccountOptionsActivity under "degrees" ("c", "f" or "k"; Celsius when none).
 */
public class Finalling extends Activity {
    private SharedPreferences prefs;
    private TextView temperature;
    /**
     * Kept as a field so that both the listener and onDestroy can unregister the updates requested
     * in onCreate.
     */
    private LocationManager locationManager;

    /**
     * Used only when no last known location exists: the first update brings the temperature and
     * stops all further updates.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removed before starting the task: updates were requested from each enabled provider,
            // so without this every further fix from any of them would start another download.
            locationManager.removeUpdates(this);
            new GetTemperature().execute(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.finalling);
        temperature = (TextView) findViewById(R.id.temperature);

        // AccountMainActivity opens this screen only once both location permissions are granted.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix wins when both providers have one; the network fix is used only when GPS
        // returns null.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            new GetTemperature().execute(location);
        } else {
            temperature.setText("Turn on location to see the temperature");
            // getProviders(true) lists only enabled providers, so with none enabled nothing is
            // requested and the prompt stays.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops updates still pending when the screen closes before any fix arrived.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Downloads the current temperature in °C at the given location. The result is null when the
     * download or its JSON failed.
     */
    public class GetTemperature extends AsyncTask<Location, Void, Double> {
        @Override
        protected Double doInBackground(Location... locations) {
            try {
                // Locale.US keeps a dot as the decimal separator in the query, and %f gives six
                // decimals: 52.4 and 13.5 become latitude=52.400000&longitude=13.500000.
                String json = downloadUrl(new URL(String.format(Locale.US,
                        "http://api.open-meteo.com/v1/forecast?latitude=%f&longitude=%f&current=temperature_2m",
                        locations[0].getLatitude(), locations[0].getLongitude())));
                // Any failure, whether an I/O error or a missing "current" or "temperature_2m"
                // key, falls to the catch and yields null.
                return new JSONObject(json).getJSONObject("current").getDouble("temperature_2m");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Double celsius) {
            super.onPostExecute(celsius);
            // Any saved value other than "f" or "k" falls through to Celsius. Example: 21.5 °C
            // shows as "70.7 °F" (21.5 × 9/5 + 32) or "294.7 K" (294.65 to one decimal).
            String degrees = prefs.getString("degrees", "c");
            if (celsius == null) {
                temperature.setText("Turn on the Internet to enjoy all features of the app");
            } else if (degrees.equals("f")) {
                temperature.setText(String.format(Locale.US, "%.1f °F", celsius * 9 / 5 + 32));
            } else if (degrees.equals("k")) {
                temperature.setText(String.format(Locale.US, "%.1f K", celsius + 273.15));
            } else {
                temperature.setText(String.format(Locale.US, "%.1f °C", celsius));
            }
        }

        private String downloadUrl(URL toDownload) throws IOException {
            // openStream honours the JVM's http proxy properties when they are set. Lines are
            // joined without separators, which JSON tolerates because newlines are only
            // whitespace, and the finally closes the reader even when reading throws.
            BufferedReader in = new BufferedReader(new InputStreamReader(toDownload.openStream()));
            try {
                String ret = "";
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    ret += inputLine;
                return ret;
            } finally {
                in.close();
            }
        }
    }
}
