/*
 * Robolectric tests for the options screen. The unit radio buttons mirror and write the "degrees"
 * preference, the back image and back key close the screen whatever the ad state, and house-app
 * links open market pages, with the header hidden once all house apps are installed. Ad behaviour
 * comes from static InterstitialAd and UnityMonetization settings, which the @After hook resets.
 */
package us.JaltaFen.ClassicThermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.services.monetization.UnityMonetization;

@RunWith(RobolectricTestRunner.class)
public class AccountOptionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same package-named preferences that Finalling reads, so a "degrees" value written here
     * is the unit it shows.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @After
    public void restoreTheAds() {
        // Both settings are static and would otherwise carry no-fill states into later tests.
        InterstitialAd.setNoFill(false);
        UnityMonetization.setVideoType("SHOW_AD");
    }

    private AccountOptionsActivity start() {
        return Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
    }

    private static boolean checked(AccountOptionsActivity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void checksTheSavedUnitAndSavesANewOne() {
        AccountOptionsActivity activity = start();
        // With nothing saved, the first button is checked; a click on the second saves "f" and
        // unchecks the first, since only one can be checked.
        assertTrue(checked(activity, R.id.checkBox1));
        activity.findViewById(R.id.checkBox2).performClick();
        assertEquals("f", prefs.getString("degrees", null));
        assertFalse(checked(activity, R.id.checkBox1));
        assertTrue(checked(activity, R.id.checkBox2));

        // commit writes synchronously, so the next activity reads "k" and checks only the third
        // button.
        prefs.edit().putString("degrees", "k").commit();
        activity = start();
        assertFalse(checked(activity, R.id.checkBox1));
        assertFalse(checked(activity, R.id.checkBox2));
        assertTrue(checked(activity, R.id.checkBox3));
    }

    @Test
    public void backImageAndBackKeyCloseTheScreen() {
        AccountOptionsActivity activity = start();
        activity.findViewById(R.id.click_back).performClick();
        assertTrue(activity.isFinishing());

        activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // No interstitial and a ready placement with no ad to show: default back handling.
        InterstitialAd.setNoFill(true);
        UnityMonetization.setVideoType("NO_FILL");
        activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void houseAppsOpenTheirMarketPagesOrHideTheHeader() {
        AccountOptionsActivity activity = start();
        activity.findViewById(R.id.otherApp3).performClick();
        assertEquals("market://details?id=" + AccountMainActivity.housePackages[2],
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once every house package is installed, a newly started screen hides the aaa header.
        for (String packageName : AccountMainActivity.housePackages) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.aaa).getVisibility());
    }
}
