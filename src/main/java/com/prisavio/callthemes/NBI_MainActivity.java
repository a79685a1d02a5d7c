/*
 * Main screen of a call-theme app. It sizes its buttons from the screen's pixel size and asks for
 * notification-listener access, a batch of runtime permissions and overlay permission. It also
 * lets the user pick a video, whose file path is saved. The on/off toggle stores a "service"
 * boolean in the "VideoPath" preferences, and the toggle, the creation path, the default-video
 * click and the video-pick result all read that flag to start NBI_Incoming_Service (as a
 * foreground service from Oreo on) or stop it. Once the permissions are granted, a PSI_Copy_Video
 * task runs, and a wake lock held between onResume and onPause keeps the screen on.
 */
package com.prisavio.callthemes;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handler.PSI_RequestPermissionHandler;

/**
 * Tells lint that the class targets API 23. It does not stop the code running on older releases,
 * which is why the calls below still test SDK_INT.
 */
@TargetApi(23)
public class NBI_MainActivity extends AppCompatActivity {

    LinearLayout layout_service,layout_buttons,layout_blank1,layout_blank2,layout_blank3;
    TextView tv_service;

    ImageView img_gallery,img_select_bg,img_default_video,img_service_on;

    /**
     * is_On mirrors the stored "service" flag for the toggle. service_flag holds the last value read
     * from preferences.
     */
    boolean is_On=false,service_flag=false;
    /**
     * Opened on the "VideoPath" file in onCreate. The single editor is reused for every write, and
     * each write ends with commit, so the value is on disk before any service start that follows.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Matched in onActivityResult together with RESULT_OK, so a cancelled pick is ignored.
     */
    public static final int Select_Video=111;
    DisplayMetrics metrics;
    /**
     * Pixel size, read once in onCreate and used only to scale the layout parameters there.
     */
    int ScreenWidth,ScreenHeight;
    /**
     * Requested as one batch through the handler in handleButtonClicked.
     */
    String permisions[]={Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_PHONE_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
    };
    public static final int MY_PERMISSIONS_REQUEST_CODE = 123;
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 202;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 303;
    /**
     * Created in onCreate, which always runs before the first onResume, so it exists when acquire
     * is called.
     */
    PowerManager.WakeLock wl;
    PSI_RequestPermissionHandler mRequestPermissionHandler;
    AdView adView;

    @Override
    protected void onResume() {
        super.onResume();
        // No timeout is given. Each acquire here pairs with one release in onPause, and a wake
        // lock counts references by default, so the pairs balance.
        wl.acquire();
    }

    @Override
    protected void onPause() {
        // Released when the screen is left, so the phone may sleep again; onResume takes it back.
        wl.release();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before loadBanner and the findViewById calls, which look up views in this
        // layout.
        setContentView(R.layout.nbi_activity_main1);

        loadBanner();

        layout_service=findViewById(R.id.layout_service);

        tv_service=findViewById(R.id.tv_service);

        img_select_bg=findViewById(R.id.img_select_bg);
        img_gallery=findViewById(R.id.img_gallery);
        img_default_video=findViewById(R.id.img_default_video);
        img_service_on=findViewById(R.id.img_service_on);

        metrics =getResources().getDisplayMetrics();

        ScreenWidth =metrics.widthPixels;
        ScreenHeight =metrics.heightPixels;

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        // Sizes are scaled from a 1080x1920 reference layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenWidth *786/1080, ScreenHeight *163/1920);
        // The multiply comes before the divide because in int arithmetic 15/1920 alone is 0. On a
        // 1280-pixel-high screen the margin is 1280*15/1920 = 10 px.
        params.setMargins(0,ScreenHeight *15/1920,0,ScreenHeight *15/1920);
        params.gravity= Gravity.CENTER;
        img_gallery.setLayoutParams(params);

        // Same box as img_gallery. On a 720x1280 screen it is 720*786/1080 = 524 px wide and
        // 1280*163/1920 = 108 px high, with the fraction dropped.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ScreenWidth *786/1080, ScreenHeight *163/1920);
        params1.setMargins(0,ScreenHeight *15/1920,0,ScreenHeight *15/1920);
        params1.gravity= Gravity.CENTER;
        img_default_video.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ScreenWidth *786/1080, ScreenHeight *163/1920);
        params2.setMargins(0,ScreenHeight *15/1920,0,ScreenHeight *15/1920);
        params2.gravity= Gravity.CENTER;
        img_select_bg.setLayoutParams(params2);

        // Only the vertical margins scale here. The row itself wraps its children, the label and
        // the toggle sized below.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.gravity= Gravity.CENTER;
        params3.setMargins(0,ScreenHeight *15/1920,0,ScreenHeight *15/1920);
        layout_service.setLayoutParams(params3);

        // Has a left margin only, which separates the label from the row's edge.
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ScreenWidth * 466/1080,ScreenHeight * 119/1920);
        params4.setMargins(ScreenWidth *20/1080,ScreenHeight *15/1920,0,ScreenHeight *15/1920);
        params4.gravity= Gravity.CENTER;
        tv_service.setLayoutParams(params4);

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ScreenWidth * 178/1080,ScreenHeight * 80/1920);
        params5.setMargins(ScreenWidth *20/1080,0,ScreenWidth *20/1080,0);
        params5.gravity= Gravity.CENTER;
        img_service_on.setLayoutParams(params5);


        // The setting lists enabled listener components as one string and is null when none are
        // enabled. A substring match on the package name is enough to find this app, so the
        // settings screen opens on every creation until access is granted.
        final String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        if(flat == null || !flat.contains(this.getPackageName())){
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }


        // Must exist before handleButtonClicked uses it and before onRequestPermissionsResult
        // forwards to it.
        mRequestPermissionHandler = new PSI_RequestPermissionHandler();

        // Called from onCreate, so the permission request runs each time the activity is created,
        // alongside the settings screens started just above and below.
        handleButtonClicked();

        permissionToDrawOverlays();

        pref = getSharedPreferences("VideoPath",MODE_PRIVATE);
        editor=pref.edit();

        // Defaults to false, so a fresh install starts with the service stopped and the toggle
        // showing off.
        service_flag=pref.getBoolean("service",false);

        // Makes the running service match the stored flag each time the screen is created.
        if(!service_flag){
            is_On=false;
            img_service_on.setImageResource(R.drawable.off);
            Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
            stopService(serviceIntent);

        }else {
            is_On=true;
            img_service_on.setImageResource(R.drawable.on);

            Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
            // From API 26, starting a service from the app needs startForegroundService, which
            // obliges the service to call startForeground soon after.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }

        img_service_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click flips is_On and the image first, then commits the flag, then starts or
                // stops the service.
                if(!is_On) {
                    is_On=true;
                    img_service_on.setImageResource(R.drawable.on);
                    editor.putBoolean("service", true);
                    editor.commit();

                    Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent);
                    else
                        startService(serviceIntent);

                }
                else {
                    is_On=false;
                    img_service_on.setImageResource(R.drawable.off);
                    editor.putBoolean("service", false);
                    editor.commit();

                    Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
                    stopService(serviceIntent);

                }
            }
        });


        img_gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The pick result comes back to onActivityResult under Select_Video.
                Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                startActivityForResult(intent,Select_Video);

            }
        });

        img_default_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NBI_MainActivity.this, NBI_Default_Video.class);
                startActivity(intent);
                // finish only schedules this activity's end, so the rest of this handler still
                // runs.
                finish();
                // Read back from preferences rather than taken from is_On.
                service_flag = pref.getBoolean("service", false);

                if (service_flag) {
                    Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent);
                    else
                        startService(serviceIntent);

                } else {
                    Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
                    stopService(serviceIntent);

                }
            }
        });

        img_select_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NBI_MainActivity.this, NBI_Change_Background.class);
                startActivity(intent);
                // As with the default-video button, this screen closes once the other one opens.
                finish();
            }
        });


    }

    private void handleButtonClicked() {
        // onSuccess starts the copy task. onFailed is empty, so with any permission refused the
        // copy never runs and nothing is shown.
        mRequestPermissionHandler.requestPermission(this, permisions, MY_PERMISSIONS_REQUEST_CODE, new PSI_RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
                new PSI_Copy_Video(NBI_MainActivity.this).execute();
            }

            @Override
            public void onFailed() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets the handler match its request code and call the listener given in
        // handleButtonClicked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This is kept distinct from Select_Video so the overlay result and the video pick can be told
     * apart in onActivityResult.
     */
    public static final int REQUEST_CODE = 10101;

    /**
     * Below M nothing is asked. From M on, the system overlay screen for this package opens only
     * when permission is missing, and its result returns under REQUEST_CODE.
     */
    public void permissionToDrawOverlays()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The outcome is read from canDrawOverlays, not from resultCode.
        if (requestCode == REQUEST_CODE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "Sorry. Can't draw overlays without permission...", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "overlay permission granted ...", Toast.LENGTH_SHORT).show();
                }
            }

        }

        if(requestCode==Select_Video && resultCode==RESULT_OK) {
            Uri selectedFileUri = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};

            // Asks the returned content URI for its DATA column, the file path.
            Cursor cursor = getContentResolver().query(selectedFileUri, filePathColumn, null, null, null);
            // The DATA column holds a file path. It is stored under "path" in the same preferences
            // as the "service" flag. A provider that gives no cursor, no row or no such column
            // leaves the stored path as it is.
            String mediaPath = null;
            if (cursor != null) {
                int column = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && column != -1) {
                    mediaPath = cursor.getString(column);
                }
                cursor.close();
            }
            // Returning here also skips the service start or stop below.
            if (mediaPath == null) {
                return;
            }

            Log.d("SelectedVideoPath",mediaPath);
            editor.putString("path",mediaPath);
            editor.commit();
            Toast.makeText(getApplicationContext(),mediaPath,Toast.LENGTH_SHORT).show();

            // When the flag is on, the service is started again after the path changes. For a
            // service that is already running, this delivers another start to it rather than
            // creating a second instance.
            service_flag = pref.getBoolean("service", false);

            if (service_flag) {
                Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);

            } else {
                Intent serviceIntent = new Intent(NBI_MainActivity.this, NBI_Incoming_Service.class);
                stopService(serviceIntent);

            }
        }
    }

    /**
     * Walks the running services and matches NBI_Incoming_Service by its full class name,
     * returning false when no entry matches.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NBI_Incoming_Service.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Called right after setContentView, since adView must already be in the layout. The ad
     * request is built by ConsentSDK for this activity.
     */
    private void loadBanner() {
        adView = findViewById(R.id.adView);

        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }


}
