/*
 * Shows the .mp4 videos found in a folder named after the app on external storage, as a
 * three-column grid, while keeping the screen on and showing a banner and an interstitial ad.
 * onCreate loads the ads, builds the wake lock, asks for storage write permission (a grant starts
 * PSI_Copy_Video) and starts loadCreation, without either of these waiting on the other.
 * loadCreation scans the folder off the main thread into the static arr_paths, then hands that
 * list to a new NBI_Video_Adapter. Leaving by the back image or the back key opens
 * NBI_MainActivity, after the interstitial closes if one has loaded.
 */
package com.prisavio.callthemes;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.handler.PSI_RequestPermissionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.comparator.NameFileComparator;

public class NBI_Default_Video extends AppCompatActivity {
    /**
     * Created in onCreate, which always runs before onResume, so the acquire there never meets a
     * null lock.
     */
    PowerManager.WakeLock wl;
    ImageView img_back;
    RecyclerView rcv_video;
    NBI_Video_Adapter adapter;
    int ScreenHeight, ScreenWidth;
    DisplayMetrics metrics;
    /**
     * Passed to the permission handler together with the request code CODE.
     */
    String permisions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    PSI_RequestPermissionHandler mRequestPermissionHandler;
    public static final int CODE = 555;
    /**
     * Shared list of absolute video paths, emptied and refilled by every scan and given to the
     * adapter as it stands.
     */
    public static ArrayList<String> arr_paths = new ArrayList<>();
    public static File[] arr_files;
    public static int[] list;
    InterstitialAd interstitialAd;
    AdView adView;


    @Override
    protected void onResume() {
        super.onResume();
        // Each acquire here is matched by the release in onPause, so the lock is held only while
        // the screen is in front.
        wl.acquire();
    }

    @Override
    protected void onPause() {
        // Released when the screen is left, so the phone may sleep again; onResume takes it back.
        wl.release();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nbi_activity_default_video);
        loadInterstitial();
        loadBanner();

        rcv_video = findViewById(R.id.rcv_video);
        img_back = findViewById(R.id.img_back);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        metrics = getResources().getDisplayMetrics();
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;

        mRequestPermissionHandler = new PSI_RequestPermissionHandler();
        handleButtonClicked();
        new loadCreation().execute();

        // Back button sized relative to a 1080x1920 reference layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(95 * ScreenWidth / 1080, 95 * ScreenHeight / 1920);
        // On a 720x1280 screen this gives 95*720/1080 = 63 and 95*1280/1920 = 63 pixels;
        // multiplying before dividing keeps the integer result from collapsing to zero.
        img_back.setLayoutParams(params);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an ad ready, opening the main screen waits for onAdClosed; otherwise it
                // opens at once.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            Intent i = new Intent(NBI_Default_Video.this, NBI_MainActivity.class);
                            startActivity(i);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent i = new Intent(NBI_Default_Video.this, NBI_MainActivity.class);
                    startActivity(i);
                }
                // Runs right after show() or startActivity in both branches, so this screen is
                // closed and the main activity is started anew rather than returned to.
                finish();
            }
        });


    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; the ad and navigation steps that follow mirror the
        // back image's click handler.
        super.onBackPressed();
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    Intent i = new Intent(NBI_Default_Video.this, NBI_MainActivity.class);
                    startActivity(i);
                }
            });
            interstitialAd.show();
        } else {

            startActivity(new Intent(NBI_Default_Video.this, NBI_MainActivity.class));
        }
        finish();
    }

    private void handleButtonClicked() {
        // On a grant the copy task runs with this activity; on refusal nothing is done, and the
        // folder scan still runs on its own.
        mRequestPermissionHandler.requestPermission(this, permisions, CODE, new PSI_RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {

                new PSI_Copy_Video(NBI_Default_Video.this).execute();
            }

            @Override
            public void onFailed() {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this the listener in handleButtonClicked never hears a grant made here.
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Collects the paths of all .mp4 files in the app's folder on external storage
    private void getVideosFromSd() {
        // The folder is the external storage root joined with the app_name string.
        File direct = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
        String file_path = direct.getAbsolutePath();
        Log.e("file", file_path);
        arr_paths.clear();
        // If the folder is missing or not a directory, arr_paths stays empty and the grid shows
        // nothing.
        if (direct.isDirectory()) {
            arr_files = direct.listFiles();
            // Case-insensitive name order fixes the order of the grid, so "b.mp4" sits after
            // "A.mp4".
            Arrays.sort(arr_files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
            for (int i = 0; i < arr_files.length; i++) {
                String name = arr_files[i].getName();
                // The extension is taken from the last dot and lowercased, so "Clip.MP4" matches,
                // "a.mp4.bak" yields ".bak" and is skipped, and names without a dot are skipped.
                int dotIndex = name.lastIndexOf(".");
                if (dotIndex < 0) {
                    continue;
                }
                String fileExtension = (name.substring(dotIndex)).toLowerCase();
                Log.e("extension", "" + fileExtension);
                if (fileExtension.equals(".mp4")) {
                    arr_paths.add(arr_files[i].getAbsolutePath());
                }
            }
        }
    }

    public class loadCreation extends AsyncTask<Void, Void, Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the main thread, so it
         * covers the whole scan.
         */
        ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; the adapter reads arr_paths only in onPostExecute, after
            // the scan has finished.
            getVideosFromSd();
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(NBI_Default_Video.this);
            pd.setMessage("Loading Creation");
            pd.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            NBI_Video_Adapter adapter = new NBI_Video_Adapter(NBI_Default_Video.this, arr_paths);
            rcv_video.setAdapter(adapter);
            // Three videos per row.
            GridLayoutManager manager = new GridLayoutManager(NBI_Default_Video.this, 3);

            rcv_video.setLayoutManager(manager);
        }
    }


    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        // The request comes from ConsentSDK and loads asynchronously; the isLoaded checks on
        // leaving tell whether it has arrived.
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void loadBanner() {
        // Looks the view up in the layout, so this must run after setContentView, as it does in
        // onCreate.
        adView = findViewById(R.id.adView);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

}
