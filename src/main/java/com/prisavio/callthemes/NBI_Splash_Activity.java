/*
 * Shows a splash screen, asks for ad consent when needed, loads an interstitial ad and then opens
 * NBI_MainActivity. onCreate builds the ConsentSDK and shows the consent dialog only if no consent
 * is saved, a network is up and the user is in the EEA. Otherwise it goes straight to goToMain,
 * which only starts loading the ad. After SPLASH_TIME_OUT, a posted runnable shows the ad if it
 * has finished loading and opens the main screen when the ad closes; if the ad is not ready, it
 * opens the main screen at once. The screen stays on through a window flag and a full wake lock
 * acquired in onResume and released in onStop.
 */
package com.prisavio.callthemes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class NBI_Splash_Activity extends Activity {
    InterstitialAd interstitialAd;
    PowerManager.WakeLock wl;
    /**
     * Delay in milliseconds before the ad-or-main decision; an ad that has not loaded within 2000
     * ms is skipped.
     */
    private static int SPLASH_TIME_OUT=2000;
    private ConsentSDK consentSDK;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nbi_activity_splash);
        initConsentSDK(this);
        // The saved flag is checked first, so once consent is recorded the network and location
        // checks are skipped.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // Records consent so later launches skip the dialog, then closes the SDK's
                    // static dialog before the ad starts loading.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        } else {
            goToMain();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here; onResume, which runs after onCreate, acquires it.
        wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // the ad is only created once consent handling has finished
                if(interstitialAd != null && interstitialAd.isLoaded())
                {
                    // The listener is attached just before show, so moving to the main screen
                    // waits until the user closes the ad.
                    interstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            Intent intent=new Intent(NBI_Splash_Activity.this,NBI_MainActivity.class);
                            startActivity(intent);
                            // finish removes the splash from the back stack, so Back from the main
                            // screen does not return here.
                            finish();
                        }
                    });
                    interstitialAd.show();
                }
                else
                {
                    Intent intent=new Intent(NBI_Splash_Activity.this,NBI_MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        },SPLASH_TIME_OUT);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process, not just this activity.
        finish();
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired on every resume; onStop releases it only if it is held.
        wl.acquire();
    }


    @Override
    protected void onDestroy() {
        System.gc();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private void loadInterstitial(){
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        // Loading is asynchronous; isLoaded in the delayed runnable shows whether it finished in
        // time.
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }
    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag(Optional)
                .addPrivacyPolicy(getString(R.string.privacy_link)) //PRIVACY LINK (required)
                .addPublisherId(getString(R.string.publisher_id)) // Add your admob publisher id (required)
                .build();
    }

    private void goToMain() {
        loadInterstitial();
    }

    void setPref(){
        SharedPreferences preferences=getSharedPreferences("consentpreff",MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean("isDone",true);
        editor.apply();
    }

    /**
     * Reads the flag that setPref writes to "consentpreff"; it is false until the consent callback
     * has run once.
     */
    boolean isConsentDone(){
        SharedPreferences preferences=getSharedPreferences("consentpreff",MODE_PRIVATE);
        return preferences.getBoolean("isDone",false);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
