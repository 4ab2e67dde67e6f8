/*
 * Robolectric tests for the launcher screen. They cover the loading dialog, the house-ad dialog
 * (served by a local StubServer or a bundled fallback) and its five-second timer, the offline and
 * paused cases, the location permission request, the rating question, the links and the back-key
 * video ad. AsyncTasks go to a paused executor, so each test decides whether the ad download ends
 * before or after five seconds pass on the main looper. Started activities are read one at a time,
 * so helpers that consume intents must follow the order of the taps. The static UnityMonetization
 * video type is reset after each test.
 */
package us.JaltaFen.ClassicThermometer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.unity3d.services.monetization.UnityMonetization;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountMainActivityTest {
    private static final String ADVERTISED = "us.example.HouseAdvert";
    /**
     * Holds AsyncTask background work until finishDownload runs it, which puts the download's
     * timing under test control.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every start(), so pause() reaches the most recently started activity.
     */
    private ActivityController<AccountMainActivity> controller;

    @Before
    public void pauseAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void restoreTheVideoAd() {
        // Static state outlives a test; without this reset, a NO_FILL set by one test would change
        // back handling in later ones.
        UnityMonetization.setVideoType("SHOW_AD");
    }

    private AccountMainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry is this activity, so the tests exercise the
        // screen the app opens with.
        assertEquals(AccountMainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(AccountMainActivity.class, launch).setup();
        return controller.get();
    }

    /**
     * The proxy setting must be live while the queued download runs, so finishDownload sits inside
     * the try. Each withheld name answers 404, and the finally stops the server even when start
     * fails.
     */
    private AccountMainActivity startWithServer(String... withheld) throws IOException {
        StubServer server = StubServer.start();
        try {
            for (String name : withheld) {
                server.withhold(name);
            }
            AccountMainActivity activity = start();
            finishDownload();
            return activity;
        } finally {
            server.stop();
        }
    }

    /** Runs the house-ad download and its onPostExecute. */
    private void finishDownload() {
        // runAll runs doInBackground on the test thread; onPostExecute is posted to the main
        // looper, so idling afterwards delivers the result.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private static List<AlertDialog> houseDialogs() {
        List<AlertDialog> dialogs = new ArrayList<>();
        // getShownDialogs keeps every dialog shown in the test, dismissed ones too, so a size of 1
        // also proves that no second dialog appeared.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so the loading dialog has to be excluded
            // explicitly.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    private static int pictureWidth(AlertDialog dialog) {
        ImageView full = dialog.findViewById(R.id.full);
        // In these tests the served picture is 320 px wide and the bundled one 96 px, so the width
        // tells which source was used.
        return ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth();
    }

    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            // The tests rely on a bare PackageInfo in the shadow package manager being enough for
            // the app to see the package as installed.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private String nextMarketId(AccountMainActivity activity) {
        // Consumes one started intent, so each call checks the next launch in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market", intent.getData().getScheme());
        return intent.getData().getQueryParameter("id");
    }

    private String nextStartedClass(AccountMainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startsFullScreenWithoutTitleAndShowsLoading() {
        AccountMainActivity activity = start();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Right after setup, the latest dialog is the loading one; the house ad waits for the
        // download or the timer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Loading", shadowOf(progress).getTitle());
    }

    @Test
    public void showsTheServersHouseAdAndOpensItsMarketPage() throws Exception {
        AccountMainActivity activity = startWithServer();
        assertEquals(1, houseDialogs().size());
        AlertDialog dialog = houseDialogs().get(0);
        assertEquals(320, pictureWidth(dialog));
        dialog.findViewById(R.id.full).performClick();
        assertEquals(ADVERTISED, nextMarketId(activity));
        assertFalse(dialog.isShowing());

        // Letting the five-second timer fire afterwards must not add a fallback dialog once the
        // served ad has shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, houseDialogs().size());
    }

    @Test
    public void installedAdvertisedAppFallsBackToABundledHouseApp() throws Exception {
        // Installed before start, so the served ad targets an app already present and the bundled
        // fallback is shown instead.
        install(ADVERTISED);
        AccountMainActivity activity = startWithServer();
        assertEquals(1, houseDialogs().size());
        AlertDialog dialog = houseDialogs().get(0);
        assertEquals(96, pictureWidth(dialog));
        dialog.findViewById(R.id.full).performClick();
        // Which bundled app is picked is not fixed here, only that it is one of housePackages.
        assertTrue(List.of(AccountMainActivity.housePackages).contains(nextMarketId(activity)));
    }

    @Test
    public void missingPictureFallsBackToABundledHouseApp() throws Exception {
        // Withholding the picture makes the server answer 404 for it, which also leads to the 96
        // px bundled fallback.
        startWithServer("fullscreenad.jpg");
        assertEquals(1, houseDialogs().size());
        assertEquals(96, pictureWidth(houseDialogs().get(0)));
    }

    @Test
    public void serverAdLaterThanFiveSecondsShowsNoSecondDialog() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The server runs, but the download stays queued while five seconds pass, so the
            // timer's fallback shows first and the later result adds nothing.
            start();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(1, houseDialogs().size());
            finishDownload();
            assertEquals(1, houseDialogs().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineShowsOneBundledHouseAppAfterFiveSeconds() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        // When offline, no dialog appears until the five-second timer fires, and that same moment
        // brings the internet toast.
        assertTrue(houseDialogs().isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
        assertEquals(1, houseDialogs().size());
        AlertDialog dialog = houseDialogs().get(0);
        assertEquals(96, pictureWidth(dialog));

        // The failed download comes too late: still one dialog.
        finishDownload();
        assertEquals(1, houseDialogs().size());
        dialog.findViewById(R.id.clos).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pausedOrAllHouseAppsInstalledShowsNoHouseDialog() {
        start();
        // Pausing before both the timer and the download suppresses the house dialog from either.
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        finishDownload();
        assertTrue(houseDialogs().isEmpty());

        // With every house package installed, a fresh start hides the other-apps row, and no
        // dialog follows the timer.
        install(AccountMainActivity.housePackages);
        AccountMainActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.otherApps).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(houseDialogs().isEmpty());
    }

    @Test
    public void openAsksForLocationAndADenialStartsNothing() {
        AccountMainActivity activity = start();
        // With no permissions granted, the tap starts the system permission request with request
        // code 1, asking for fine and then coarse location.
        activity.findViewById(R.id.click_ok).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), List.of(asked));

        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(nextStartedClass(activity));

        // Granting in the shadow application as well keeps the permission state consistent with
        // the grant results passed next.
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Finalling.class.getName(), nextStartedClass(activity));
    }

    @Test
    public void laterTapsAskForARatingUntilYes() {
        // Granted up front, so the first tap goes straight to Finalling without a permission
        // request.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AccountMainActivity activity = start();
        View open = activity.findViewById(R.id.click_ok);
        open.performClick();
        assertEquals(Finalling.class.getName(), nextStartedClass(activity));

        open.performClick();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rating question", shadowOf(rating).getTitle());
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through the main looper, so it must be idled before
        // checking the started intent.
        shadowOf(getMainLooper()).idle();
        assertEquals(Finalling.class.getName(), nextStartedClass(activity));

        open.performClick();
        rating = ShadowAlertDialog.getLatestAlertDialog();
        // Yes opens the app's own market page and saves "rate" as true; the following tap then
        // goes straight to Finalling.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getPackageName(), nextMarketId(activity));
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("rate", false));

        open.performClick();
        assertEquals(Finalling.class.getName(), nextStartedClass(activity));
    }

    @Test
    public void settingsOpensTheOptionsScreen() {
        AccountMainActivity activity = start();
        activity.findViewById(R.id.click_settings).performClick();
        assertEquals(AccountOptionsActivity.class.getName(), nextStartedClass(activity));
    }

    @Test
    public void houseAppsRowOpensTheMarketPagesOfAppsNotInstalled() {
        // With only the second house app installed, the first two slots open the first and third
        // apps' pages and the third slot starts nothing.
        install(AccountMainActivity.housePackages[1]);
        AccountMainActivity activity = start();
        activity.findViewById(R.id.other1).performClick();
        assertEquals(AccountMainActivity.housePackages[0], nextMarketId(activity));
        activity.findViewById(R.id.other12).performClick();
        assertEquals(AccountMainActivity.housePackages[2], nextMarketId(activity));
        activity.findViewById(R.id.other13).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backShowsTheVideoAdAndFinishesWhenItEnds() {
        // In the default SHOW_AD mode, the video ad is reported finished at once and the activity
        // finishes.
        AccountMainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A ready placement with no ad to show leaves default back handling.
        UnityMonetization.setVideoType("NO_FILL");
        activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
