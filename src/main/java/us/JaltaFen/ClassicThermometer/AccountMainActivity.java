/*
 * Runs the app's start screen: it makes the window fullscreen, starts the AdMob, Unity
 * Monetization and Flurry libraries, then shows one fullscreen promotion for another app. A
 * background task fetches a remote promotion page and picture. If that fails or names an app that
 * is already installed, a random built-in promotion from housePackages and houseIcons is used
 * instead, and a 5-second timer does the same if nothing has appeared by then. showedOffline and
 * showedFromInternet stop a second promotion from being shown. The open button goes through a
 * first-run check and a rating prompt stored in SharedPreferences, then asks for location
 * permission and starts Finalling; ads() is the fallback whenever a store link can't be opened or
 * permission is refused.
 */
package us.JaltaFen.ClassicThermometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AccountMainActivity extends Activity {
    /**
     * Kept so anonymous listeners and the inner task can reach the activity, where `this` would
     * mean the listener itself.
     */
    private Context context = this;
    /**
     * Preferences file named after the package; it holds the "OpeningFirstTime" and "rate" flags
     * read by the open button.
     */
    private SharedPreferences prefs;
    private ImageView open, settings;
    /**
     * Set in onPause; while it is true, showOfflineAds and showFullscreen skip the dialog.
     */
    private boolean paused = false;
    /**
     * Set by showFullscreen for both remote and built-in promotions; the 5-second timer reads it
     * to decide whether a fallback is still needed.
     */
    private boolean showedFromInternet = false;
    /**
     * Shown in onCreate and dismissed by whichever comes first, the timer or showFullscreen.
     */
    private ProgressDialog progress;
    /**
     * Compared with System.currentTimeMillis() in milliseconds; ads() and onBackPressed act only
     * once the clock is past it.
     */
    public static final long adsStartTime = 1600326000000L;
    public static final String admob = "YOUR_ADMOB_APP_ID";
    public static final String admobAds = "YOUR_ADMOB_INTERSTITIAL_ID";
    public static final String unity = "YOUR_UNITY_GAME_ID";
    public static final String flurry = "YOUR_FLURRY_API_KEY";
    public static final String privacyPolicy = "https://justpaste.it/example";
    /**
     * Parallel to houseIcons: the same index gives a package and its icon, so both arrays must
     * keep the same length and order.
     */
    public static final String[] housePackages = new String[]{
            "us.Curny.VirtualCigarette",
            "us.HighDancing.ghostdetector",
            "us.BambooGames.ClapToLock"
    };
    public static final int[] houseIcons = new int[]{
            R.drawable.other5,
            R.drawable.other4,
            R.drawable.other6,
    };

    /**
     * Loaded in onCreate and reloaded in onAdClosed, so a later ads() call can find a loaded ad
     * again.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Tries the AdMob interstitial first if it has loaded. Otherwise it uses the Unity "video"
     * placement, but only when its content type is SHOW_AD, which the cast depends on. Nothing is
     * shown before adsStartTime.
     */
    private void ads() {
        if (System.currentTimeMillis() > adsStartTime) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();

            } else {
                if (UnityMonetization.isReady("video")) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ShowAdPlacementContent adPlacementContent = (ShowAdPlacementContent) placementContent;

                        adPlacementContent.show(this, null);
                    }

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both the Unity ad and the default back handling run only after adsStartTime.
        if (System.currentTimeMillis() > adsStartTime) {
            if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent adPlacementContent = (ShowAdPlacementContent) placementContent;
                    // The activity is finished in onAdFinished whatever the finish state, so the
                    // back press takes effect only once the ad ends.
                    adPlacementContent.show(this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String placementId) {
                        }

                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState result) {
                            AccountMainActivity.this.finish();
                        }
                    });
                } else {
                    super.onBackPressed();
                }

            } else {
                // After adsStartTime, default back handling runs when the Unity placement has no ad
                // to show.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before any click handler below can use prefs.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // requestWindowFeature must run before setContentView, which is why the window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, admob);


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admobAds);
        // The first load starts right away, so an interstitial may be ready by the time ads() is
        // first called.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
                                          @Override
                                          public void onAdClosed() {
                                              mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                          }
                                      }
        );

        // Unity Monetization is started with no listener; ads() and onBackPressed poll
        // UnityMonetization.isReady("video") instead of waiting for a callback.
        UnityMonetization.initialize(this, unity, null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurry);
        setContentView(R.layout.account_main);

        // The indeterminate progress dialog covers the wait for the remote promotion; the task
        // below and the timer race to close it.
        progress = ProgressDialog.show(this, "Loading", "", true);
        new ShowFullscreenHouseAds().execute("");

        final Handler handler = new Handler();
        // Fallback after 5000 ms. If no house dialog has gone through showFullscreen by then,
        // offline ads are tried. showedOffline stops onPostExecute from showing a second one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable()) {
                    Toast.makeText(context, "Turn on the Internet to enjoy all features of the app",
                            Toast.LENGTH_LONG).show();
                }

                // Dismissing can throw if the dialog is already gone, so any exception is ignored.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }

                if (!showedFromInternet)
                    showOfflineAds();
            }
        }, 5 * 1000);


        open = (ImageView) findViewById(R.id.click_ok);
        settings = (ImageView) findViewById(R.id.click_settings);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flow by tap: the first tap (default true) runs the app directly; later taps ask
                // for a rating until "rate" is set, after which they run the app. A "yes" opens
                // the store and does not run the app.
                if (prefs.getBoolean("OpeningFirstTime", true)) {
                    clickedRunApp();
                } else if (!prefs.getBoolean("rate", false)) {
                    new AlertDialog.Builder(context)
                            .setTitle("Rating question")
                            .setMessage("Can you help us by giving us a good rating on Google Play?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                        startActivity(i);
                                    } catch (Exception e) {
                                        ads();
                                    }
                                    prefs.edit().putBoolean("rate", true).commit();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    clickedRunApp();
                                }
                            })
                            .show();
                } else {
                    clickedRunApp();
                }
                // Written after every tap, so the rating question can appear from the second tap
                // on.
                prefs.edit().putBoolean("OpeningFirstTime", false).commit();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AccountOptionsActivity.class);
                startActivity(intent);
            }
        });

        // Collects, in order, the indexes of up to four house apps that are not installed.
        // Example: if only the second package is installed, index1 = 0, index2 = 2 and the rest
        // stay -1. With three packages, index4 always stays -1.
        int index1 = -1;
        int index2 = -1;
        int index3 = -1;
        int index4 = -1;
        for (int i = 0; i < housePackages.length; i++) {
            if (!isPackageInstalled(housePackages[i])) {
                if (index1 == -1) {
                    index1 = i;
                } else if (index2 == -1) {
                    index2 = i;
                } else if (index3 == -1) {
                    index3 = i;
                } else if (index4 == -1) {
                    index4 = i;
                }
            }
        }
        // With every house app installed there is nothing to promote, so the whole row is hidden.
        if (index1 == -1) {
            findViewById(R.id.otherApps).setVisibility(View.INVISIBLE);
        }
        if (index1 != -1) {
            ImageView im = (ImageView) findViewById(R.id.other1);
            im.setImageResource(houseIcons[index1]);
            // A final copy is needed because index1 is reassigned in the loop and an anonymous
            // listener can only capture effectively final locals.
            final int finalIndex = index1;
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + housePackages[finalIndex]));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }

                }
            });
        }
        if (index2 != -1) {
            ImageView im = (ImageView) findViewById(R.id.other12);
            im.setImageResource(houseIcons[index2]);
            final int finalIndex = index2;
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + housePackages[finalIndex]));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }

                }
            });
        }
        if (index3 != -1) {
            ImageView im = (ImageView) findViewById(R.id.other13);
            im.setImageResource(houseIcons[index3]);
            final int finalIndex = index3;
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + housePackages[finalIndex]));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }

                }
            });
        }
        if (index4 != -1) {
            ImageView im = (ImageView) findViewById(R.id.other14);
            im.setImageResource(houseIcons[index4]);
            final int finalIndex = index4;
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + housePackages[finalIndex]));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }

                }
            });
        }
    }

    /**
     * On API 23 and higher, location permission must be granted before Finalling starts; otherwise
     * the request's result arrives in onRequestPermissionsResult under request code 1.
     */
    private void clickedRunApp() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String[] p = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (!hasPermissions(context, p)) {
                requestPermissions(p, 1);
            } else {
                startActivity(new Intent(getApplicationContext(), Finalling.class));
            }
        } else {
            startActivity(new Intent(getApplicationContext(), Finalling.class));
        }
    }

    /**
     * Returns false at the first permission that is not granted. It returns true below API 23,
     * when context or permissions is null, and for an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are checked again with hasPermissions rather than by reading grantResults; a
        // refusal or any other request code leads to an ad.
        if (requestCode == 1 && hasPermissions(context, permissions)) {
            startActivity(new Intent(getApplicationContext(), Finalling.class));
        } else {
            ads();
        }
    }

    /**
     * Result true means failure. adBitmap and adPackage are filled on the background thread and
     * read in onPostExecute on the main thread.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
        private Bitmap adBitmap;
        private String adPackage;

        /**
         * Any exception from the package lookup, not only a missing package, counts as not
         * installed.
         */
        private boolean isPackageInstalled(String packagename) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts as success and is switched to failure at each point where the remote
            // promotion can't be used.
            boolean err = false;
            String adPage = null;
            try {
                adPage = downloadUrl(new URL("http://ads.example/house/fullscreenad.html"));
            } catch (Exception e) {
                err = true;
            }

            try {
                // The remote text up to the first '?' is the advertised package. If the download
                // failed, adPage is null, this line throws, and the catch below keeps err true.
                adPackage = adPage.split("\\?")[0];
                // An already installed app is not promoted, so that case is treated as a failure
                // and leads to a built-in promotion.
                if (isPackageInstalled(adPackage)) {
                    err = true;
                } else if (!isFinishing()) {
                    if (adPage != null) {
                        if (!isFinishing()) {
                            adBitmap = getBitmapFromURL("http://ads.example/house/fullscreenad.jpg");
                            // Without its picture the remote ad is unusable.
                            if (adBitmap == null) {
                                err = true;
                            }
                        }
                    }
                }
            } catch (Exception | Error e) {
                err = true;
            }
            return err;
        }

        @Override
        protected void onPostExecute(Boolean failed) {
            super.onPostExecute(failed);
            // A success is dropped once the timer has already shown a built-in promotion through
            // showOfflineAds.
            if (!failed) {
                if (!isFinishing() && !showedOffline)
                    showFullscreen(adBitmap, adPackage, 0);
            } else {
                // On failure, showOfflineAds' own showedOffline guard keeps this from adding a
                // second dialog after the timer's.
                if (!isFinishing())
                    showOfflineAds();
            }
        }

        /**
         * Returns null on any exception, or when BitmapFactory can't decode the stream; the nested
         * finally blocks close the stream before disconnecting.
         */
        public Bitmap getBitmapFromURL(String link) {
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        private String downloadUrl(URL toDownload) throws IOException {
            // readLine strips line endings and the lines are joined without separators, so a body
            // "a\nb" gives "ab"; text is read in the platform default charset.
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

    boolean showedOffline = false;

    /**
     * Runs at most once: showedOffline is set before any check, so even a paused or installed-app
     * case uses up the one try.
     */
    private void showOfflineAds() {
        if (!showedOffline) {
            showedOffline = true;
            Random rand = new Random();
            // With three icons, nextInt gives 0, 1 or 2, and that single index picks both the
            // package and its icon.
            int index = rand.nextInt(houseIcons.length);
            if (!paused) {
                // If the randomly drawn app is already installed, an ad is shown instead; another
                // index is not tried.
                if (!isPackageInstalled(housePackages[index])) {
                    showFullscreen(null, housePackages[index], houseIcons[index]);
                } else {
                    ads();
                }
            }
        }
    }

    /**
     * Counts as online only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * Unlike the task's copy, only NameNotFoundException is caught here.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * adBitmap is used when it is non-null, otherwise the adImage resource, so built-in promotions
     * pass null with an icon id and remote ones pass a bitmap with 0.
     */
    private void showFullscreen(Bitmap adBitmap, final String packageName, int adImage) {
        try {
            progress.dismiss();
        } catch (Exception e) {

        }
        // Set before the paused check, so the timer treats a promotion as handled even when the
        // dialog was skipped.
        showedFromInternet = true;
        if (!paused) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = getLayoutInflater();
            dialog.setView(inflater.inflate(R.layout.house_fullscreen, null));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable: back and outside taps don't close it, only the picture or the close
            // image.
            dialog.setCancelable(false);
            // The dialog is shown before findViewById, because an AlertDialog builds its content
            // view when shown; looking the views up earlier would find nothing.
            dialog.show();
            ImageView im = (ImageView) dialog.findViewById(R.id.full);
            if (adBitmap != null) {
                im.setImageBitmap(adBitmap);
            } else {
                im.setImageResource(adImage);
            }
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }
                    // The dialog closes whether the store opened or an ad was shown instead.
                    dialog.dismiss();
                }
            });
            ImageView clo = (ImageView) dialog.findViewById(R.id.clos);
            clo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
