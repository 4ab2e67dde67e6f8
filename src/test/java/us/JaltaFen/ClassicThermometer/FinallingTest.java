/*
 * Robolectric tests for Finalling against a local StubServer that answers forecast queries from
 * its readings file, reached through the http proxy that start() sets. AsyncTasks go to a paused
 * executor, and shown() drains the main looper, then the queued download, then the looper again
 * before reading the text. Each test places a last known location, or none, before starting, since
 * onCreate reads it there.
 */
package us.JaltaFen.ClassicThermometer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FinallingTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private StubServer server;

    @Before
    public void startWeatherServer() throws Exception {
        // Overridden before any activity starts, so the download begun in onCreate is queued
        // rather than run.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = StubServer.start();
    }

    @After
    public void stopWeatherServer() {
        server.stop();
    }

    /** A point nearest to the readings file's 52.52,13.41 line (21.5 °C). */
    private static Location berlin(String provider) {
        Location location = new Location(provider);
        location.setLatitude(52.4);
        location.setLongitude(13.5);
        return location;
    }

    private String shown(Finalling activity) {
        // The first idle delivers pending main-thread work such as a simulated fix, which may
        // queue the download; the last idle delivers onPostExecute.
        shadowOf(getMainLooper()).idle();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.temperature)).getText().toString();
    }

    private Finalling start(String degrees) {
        if (degrees != null) {
            // commit writes synchronously before the activity starts; null leaves whatever is
            // stored untouched.
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("degrees", degrees).commit();
        }
        return Robolectric.buildActivity(Finalling.class).setup().get();
    }

    @Test
    public void showsTheTemperatureAtTheDeviceInTheSavedUnit() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin(LocationManager.GPS_PROVIDER));
        // 21.5 °C × 9/5 + 32 = 70.7 °F.
        assertEquals("70.7 °F", shown(start("f")));
    }

    @Test
    public void convertsToKelvinAndDefaultsToCelsius() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, berlin(LocationManager.NETWORK_PROVIDER));
        // 21.5 + 273.15 = 294.65, shown to one decimal as 294.7 K; the network fix is used because
        // GPS has none.
        assertEquals("294.7 K", shown(start("k")));
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("21.5 °C", shown(start(null)));
    }

    @Test
    public void withoutALocationAsksForOneAndUsesTheFirstUpdate() {
        // With no last known location the prompt shows first; the simulated fix then reaches the
        // listener and starts the download.
        Finalling activity = start("c");
        assertEquals("Turn on location to see the temperature", shown(activity));
        shadowOf(locationManager).simulateLocation(berlin(LocationManager.GPS_PROVIDER));
        assertEquals("21.5 °C", shown(activity));
    }

    @Test
    public void serverDownAsksForTheInternet() {
        // Stopping the server also clears the proxy setting; the test expects the download to
        // fail, so the task yields null.
        server.stop();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin(LocationManager.GPS_PROVIDER));
        assertEquals("Turn on the Internet to enjoy all features of the app", shown(start("c")));
    }
}
