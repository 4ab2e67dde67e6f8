/*
 * Settings screen that stores the chosen temperature unit ("c", "f" or "k") in shared preferences,
 * shows ads once a start time kept in AccountMainActivity has passed, and lists up to four house
 * apps that are not yet installed, each linking to its store page. onCreate opens the preferences,
 * initializes the ad and analytics SDKs, restores the checked unit and wires the listeners.
 * Choosing a unit, or a failed store launch, goes through ads(), which prefers the loaded
 * interstitial and falls back to the Unity "video" placement. onBackPressed follows the same order
 * but finishes the activity when the ad ends.
 */
package us.JaltaFen.ClassicThermometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

public class AccountOptionsActivity extends Activity {
	private Context context = this;

	private RadioButton celsiusButton;
	private RadioButton fahrenheitButton;
	private RadioButton kelvinButton;

	private SeekBar volume;
	private SeekBar claps;
	private TextView clapsinfo;
	private SharedPreferences prefs;
    private ImageView back;

	/**
	 * Mirrors the boolean preference "ssssss" (default true) onto the Celsius button and the
	 * volume bar; GONE also removes the bar's space from the layout.
	 */
	private void updateSoundInfo() {
		if (prefs.getBoolean("ssssss", true)) {
			celsiusButton.setChecked(true);
			volume.setVisibility(View.VISIBLE);
		} else {
			celsiusButton.setChecked(false);
			volume.setVisibility(View.GONE);
		}

	}
	/**
	 * Created and first loaded in onCreate; ads() and onBackPressed read isLoaded on it, so
	 * neither may run before onCreate.
	 */
	private InterstitialAd mInterstitialAd;

	/**
	 * If neither the interstitial nor the Unity placement is ready, nothing is shown and the
	 * caller carries on without waiting.
	 */
	private void ads(){
		// Ads are only shown after a fixed point in time (epoch millis)
		if (System.currentTimeMillis() > AccountMainActivity.adsStartTime) {
        		if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {		
				if (UnityMonetization.isReady("video")) {
					final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");

                    // The cast to ShowAdPlacementContent happens only after the type reports
                    // SHOW_AD, compared case-insensitively, so other content types are skipped.
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ((ShowAdPlacementContent) placementContent).show(this, null);
                    }
				}
			}
        	}
	}
	@Override
	public void onBackPressed() {

		if (System.currentTimeMillis() > AccountMainActivity.adsStartTime) {
			if (mInterstitialAd.isLoaded()) {
				// Replaces the reloading listener set in onCreate, so closing this ad finishes the
				// activity instead of requesting a new interstitial.
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						finish();
					}
				});
				mInterstitialAd.show();
			} else {
				if (UnityMonetization.isReady("video")) {
					final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");

                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
                            @Override
                            public void onAdStarted(String placementId) {

                            }

                            @Override
                            public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                                finish();
                            }
                        });

                    } else {
                        // A ready placement that is not SHOW_AD falls back to the default back
                        // behaviour.
                        super.onBackPressed();
                    }
				}else {
					// Default back handling applies when neither ad network has an ad ready to show.
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are stored in a file named after the package, in private mode.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// requestWindowFeature must be called before setContentView, which is why the title and
		// fullscreen setup comes ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		// Each close requests the next interstitial, so later ads() calls in the same session can
		// find one loaded.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
		UnityMonetization.initialize(this, "UNITY_GAME_ID", null, false);
	new FlurryAgent.Builder()
			.withLogEnabled(true)
			.withCaptureUncaughtExceptions(true)
			.build(this, "FLURRY_API_KEY");
		setContentView(R.layout.settings_activity);

		celsiusButton = (RadioButton) findViewById(R.id.checkBox1);
		fahrenheitButton = (RadioButton) findViewById(R.id.checkBox2);
		kelvinButton = (RadioButton) findViewById(R.id.checkBox3);
		// Each branch passes its own letter as the default, so a missing "degrees" key checks
		// Celsius, while a stored value other than c, f or k leaves all three buttons unchecked.
		if (prefs.getString("degrees", "c").equals("c")) {
			celsiusButton.setChecked(true);
		} else if (prefs.getString("degrees", "f").equals("f")) {
			fahrenheitButton.setChecked(true);
		} else if (prefs.getString("degrees", "k").equals("k")) {
			kelvinButton.setChecked(true);
		}

		// Listeners are attached after the saved unit is restored, so restoring it does not
		// trigger an ad or rewrite the preference.
		celsiusButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only a change to checked is acted on; commit writes the preference
						// synchronously before the listener returns.
						if (isChecked) {

							ads();
							prefs.edit().putString("degrees", "c").commit();
						}
					}
				});

		fahrenheitButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {

							ads();
							prefs.edit().putString("degrees", "f").commit();

						}
					}
				});
		kelvinButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {

							ads();
							prefs.edit().putString("degrees", "k").commit();

						}
					}
				});
        back = (ImageView) findViewById(R.id.click_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		// Pick up to four house apps that are not installed yet
		int index1 = -1;
		int index2 = -1;
		int index3 = -1;
		int index4 = -1;
		// Example: with packages 0 and 2 installed and 1, 3, 4 and 5 missing, the slots get 1, 3,
		// 4 and 5, and any later missing packages are ignored. The same index is used into
		// houseIcons, so the two arrays must line up by position.
		for(int i=0; i<AccountMainActivity.housePackages.length; i++){
			if (!isPackageInstalled(AccountMainActivity.housePackages[i])) {
				if (index1 ==-1){
					index1 = i;
				}else if(index2 == -1){
					index2 = i;
				}else if(index3 == -1){
					index3 = i;
				}else if(index4 == -1){
					index4 = i;
				}
			}
		}
		// INVISIBLE hides the view but keeps its space; slots with no index keep their layout
		// image and get no click listener.
		if (index1 == -1){
			findViewById(R.id.aaa).setVisibility(View.INVISIBLE);
		}
		if (index1 != -1) {
			// Copied into a final local so the anonymous listener can capture it.
			final int finalIndex1 = index1;
			ImageView appImage = (ImageView) findViewById(R.id.otherApp1);
			appImage.setImageResource(AccountMainActivity.houseIcons[index1]);
			appImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {


						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + AccountMainActivity.housePackages[finalIndex1]));
						startActivity(intent);
					} catch (Exception exception) {

						ads();

					}
				}
			});
		}
		if (index2 != -1) {
			final int finalIndex2 = index2;
			ImageView appImage = (ImageView) findViewById(R.id.otherApp2);
			appImage.setImageResource(AccountMainActivity.houseIcons[index2]);
			appImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {


						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + AccountMainActivity.housePackages[finalIndex2]));
						startActivity(intent);
					} catch (Exception exception) {

						ads();

					}
				}
			});
		}
		if (index3 != -1) {
			final int finalIndex3 = index3;
			ImageView appImage = (ImageView) findViewById(R.id.otherApp3);
			appImage.setImageResource(AccountMainActivity.houseIcons[index3]);
			appImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {


						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + AccountMainActivity.housePackages[finalIndex3]));
						startActivity(intent);
					} catch (Exception exception) {

						ads();

					}
				}
			});
		}
		if (index4 != -1) {
			final int finalIndex4 = index4;
			final ImageView appImage = (ImageView) findViewById(R.id.otherApp4);
			appImage.setImageResource(AccountMainActivity.houseIcons[index4]);
			appImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {


						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + AccountMainActivity.housePackages[finalIndex4]));
						startActivity(intent);
					} catch (Exception exception) {

						ads();

					}
				}
			});
		}
	}
	/**
	 * Looks up package info with no extra flags; NameNotFoundException means the package is not
	 * installed, so the method returns false rather than propagating it.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
