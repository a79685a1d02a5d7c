/*
 * Shows a themed incoming-call screen as a full-screen overlay window while the phone rings, and
 * answers or rejects the call from its buttons. onStartCommand reads the caller's number from the
 * starting intent, registers one call-state listener and, unless end is set, builds the overlay in
 * overLayScreen. overLayScreen fills it from the "VideoPath" preferences (background image, video
 * path) and from the contacts provider (name, photo). Answering picks a method by API level and
 * rejecting goes through the telephony binder by reflection; the button handlers stop the service
 * afterwards. The static state and text fields of NBI_PhonecallReceiver are shared with the
 * listener and decide when it stops the service.
 */
package com.prisavio.callthemes;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Full-screen call overlay drawn above other apps. It shows a video or image background, the
 * caller's name, number and photo, and accept/reject buttons. Every exit path calls
 * context.stopService, and since context is this service, the override below removes the overlay
 * before the service stops. A stop from outside, such as the phone-call receiver's, removes it in
 * onDestroy.
 */
public class NBI_Incoming_Service extends Service {

    ImageView img_bg, img_reject, img_receive, img_photo, img_photo1;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    /**
     * Root of the inflated overlay. removeOverlay checks its parent to tell whether it is still
     * attached to the window manager.
     */
    View view;
    /**
     * Static, so it holds the last overlay's root layout even after that overlay is removed;
     * overLayScreen sets its background.
     */
    public static RelativeLayout layout1;
    TextView tv_text, tv_name, tv_number;
    TelephonyManager telephonyManager;
    public static String text;
    /**
     * Set from the starting intent's "incomingNumber" extra and overwritten by the listener on
     * RINGING; overLayScreen reads it for the contact lookups.
     */
    String number;
    /**
     * Assigned this at the top of onStartCommand; every method that uses it relies on that start
     * having happened.
     */
    Context context;
    /**
     * Kept between lookups. When the contacts query returns a null cursor, getContactDetails
     * returns the previous caller's name, or null on the first lookup.
     */
    String contactName;
    SharedPreferences pref;
    SharedPreferences.Editor et;
    String contactID;
    DisplayMetrics dm;
    /**
     * Display size in pixels, read again on each start. overLayScreen scales view sizes against a
     * 1080x1920 reference with these values.
     */
    int screenheight, screenwidth;
    LayoutInflater inflater;
    VideoView videoView;
    /**
     * Filled only by listRaw, one resource id per R.raw field.
     */
    int list[];
    boolean end = false;
    /**
     * Video path read from preferences in overLayScreen; null when none was saved.
     */
    String path = null;
    CallStateListener phoneStateListener;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so clients can only start and stop this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback stops before the view is detached, so the media player does not keep running
        // after the overlay is gone.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        removeOverlay();
        // Without this, the telephony manager keeps delivering call-state changes to the listener
        // of a destroyed service.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and up a started service is expected to call startForeground promptly, so it
        // posts a notification on its own channel; below 26 it runs without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            // Creating a channel whose id already exists updates it instead of adding another, so
            // repeating this on every onCreate leaves a single channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notifmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notifmanager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.accept)
                    .setContentTitle("")
                    .setContentText("");
            Notification notification = builder.build();

            // startForeground needs a nonzero notification id; 1 is used for the only notification
            // this service posts.
            startForeground(1, notification);


        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("start", "start");
        // Everything below depends on context, so onStartCommand has to run before overLayScreen,
        // call_Receive or declineCall.
        context = this;

        // Display size, preferences and system services are fetched again on each start; only the
        // listener registration is guarded so repeated starts do not add listeners.
        dm = context.getResources().getDisplayMetrics();
        screenheight = dm.heightPixels;
        screenwidth = dm.widthPixels;

        pref = context.getSharedPreferences("VideoPath", MODE_PRIVATE); // 0 - for private mode
        et = pref.edit();
        telephonyManager = (TelephonyManager)
                context.getSystemService(TELEPHONY_SERVICE);
        // One call-state listener for the service's life; onDestroy unregisters it.
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener(context);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        // With START_STICKY the system restarts the service after it is killed and passes a null
        // intent, so in that case no overlay is built.
        if (intent != null) {

            Log.e("intent", "not null");
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Log.e("bundle", "not null");
                number = bundle.getString("incomingNumber");
                // Once the listener has seen the receiver agree on IDLE or OFFHOOK, end stays
                // true, so a late start for the finished call shows nothing.
                if (end) {
                    Log.e("end", "true");
                } else {
                    Log.e("end", "false");

                    overLayScreen();
                }
            }
        } else {
            Log.e("intent", "null");
        }

        // Asks the system to recreate the service if its process is killed, handled by the
        // null-intent branch above.
        return START_STICKY;
    }

    /**
     * Builds the overlay and adds it to the window manager. It needs context, pref, windowManager
     * and the screen size from onStartCommand.
     */
    public void overLayScreen() {

        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_SYSTEM_ERROR. Both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("0_param", "param");
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,

                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        } else {
            Log.e("1_param", "param");
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,

                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, // for system
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }


        // With top-left gravity, x and y are offsets from the screen corner; at 0,0 with
        // MATCH_PARENT the window covers the whole screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        // A second ring replaces the overlay that is still up.
        removeOverlay();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the XML root's layout params, so the window params
        // above decide the overlay's size.
        view = inflater.inflate(R.layout.nbi_activity_main, null);
        layout1 = view.findViewById(R.id.layout);
        videoView = view.findViewById(R.id.videoview);
        img_reject = view.findViewById(R.id.img_reject);
        img_receive = view.findViewById(R.id.img_receive);
        img_photo = view.findViewById(R.id.img_photo);
        tv_number = view.findViewById(R.id.tv_number);

        RelativeLayout.LayoutParams params_videoView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params_videoView.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params_videoView);

        // Photo size scales from 287 px on a 1080x1920 screen. On 720x1280 it is 287*720/1080 =
        // 191 by 287*1280/1920 = 191 px, since integer division truncates.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(287 * screenwidth / 1080, 287 * screenheight / 1920);
        lp1.setMargins(0, 30, 0, 0);
        lp1.gravity = Gravity.CENTER;
        img_photo.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(screenwidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 30, 0, 0);
        lp2.gravity = Gravity.CENTER;
        tv_number.setLayoutParams(lp2);


        // Button size scales from 200 px. On 720x1280 each is 133x133, with a side margin of 720/7
        // = 102 and a bottom margin of 720/6 = 120.
        RelativeLayout.LayoutParams lp_receive = new RelativeLayout.LayoutParams(200 * screenwidth / 1080, 200 * screenheight / 1920);
        lp_receive.setMargins(screenwidth / 7, 0, 0, screenwidth / 6);
        lp_receive.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp_receive.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        img_receive.setLayoutParams(lp_receive);


        RelativeLayout.LayoutParams lp_reject = new RelativeLayout.LayoutParams(200 * screenwidth / 1080, 200 * screenheight / 1920);
        // Mirror of the receive button: the side margin goes on the right and the view is pinned
        // to the right edge.
        lp_reject.setMargins(0, 0, screenwidth / 7, screenwidth / 6);
        lp_reject.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp_reject.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        img_reject.setLayoutParams(lp_reject);

        // The same Animation object runs on both buttons, so they animate in step.
        Animation buttonAnimation = AnimationUtils.loadAnimation(context, R.anim.button_anim);


        img_reject.startAnimation(buttonAnimation);
        img_receive.startAnimation(buttonAnimation);


        // "bg" holds a Base64-encoded image saved in preferences; when the key is absent the
        // bundled bg_00 drawable is used instead.
        String encodedString = pref.getString("bg", null);

        if (encodedString != null) {
            Bitmap bitmap = decodeBase64(encodedString);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            layout1.setBackground(drawable);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_00);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            layout1.setBackground(drawable);
        }

        // With no number, the photo and text views keep whatever the layout gives them.
        if (number != null) {
            String name = getContactDetails(number);
            // getContactsPhoto falls back to a bundled placeholder, so a contact without a photo
            // still gets a round image here.
            Bitmap bitmap = getContactsPhoto(number);
            if (bitmap != null) {

                RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                d.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                d.setCircular(true);
                img_photo.setImageDrawable(d);

            }
            // Name and number go on two lines, for example "Unknown" above the raw number when the
            // lookup finds no contact.
            tv_number.setText(name + "\n" + number);

        }

        // Same preferences file as pref, opened again for the video settings.
        final SharedPreferences sharedPreferences = getSharedPreferences("VideoPath", MODE_PRIVATE);
        final SharedPreferences.Editor myEdit = sharedPreferences.edit();

        path = sharedPreferences.getString("path", null);
        int pos = sharedPreferences.getInt("vid_pos", 0);
        Log.e("path1", path + "pos" + pos);

        // A saved path comes first. Otherwise vid_01.mp4 in a folder named after the app on
        // external storage is tried, and if that file is missing the video view stays empty over
        // the background.
        if (path != null) {
            videoView.setVideoPath(path);
            videoView.requestFocus();
            // Before preparation, start only records the request. onPrepared starts playback and
            // turns on looping so the clip repeats while the overlay is shown.
            videoView.start();


            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.start();
                    mediaPlayer.setLooping(true);
                }
            });


            // Restarts the clip if it still completes, for example when looping was not set in
            // time.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.start();
                    mp.setLooping(true);

                }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call the completion listener.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    mp.stop();

                    if (videoView.isPlaying()) {

                        videoView.stopPlayback();
                    }
                    return true;
                }
            });

        } else {
            // Built from the external storage root plus the app_name string, for example
            // <storage>/<app name>/vid_01.mp4.
            String srcPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/vid_01.mp4";
            final File videoFile = new File(srcPath);

            if (videoFile.exists()) {
                videoView.setVideoPath(srcPath);
                videoView.requestFocus();
                videoView.start();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        videoView.start();
                        mediaPlayer.setLooping(true);
                    }
                });


                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoView.start();
                        mp.setLooping(true);

                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        mp.stop();

                        if (videoView.isPlaying()) {

                            videoView.stopPlayback();
                        }
                        return true;
                    }
                });
            }

        }
        // Accepting is handled by call_Receive, which also stops the service on every branch.
        img_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call_Receive();

            }
        });
        img_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // declineCall may already have stopped the service. The second stop below
                    // finds the view detached, so removeOverlay does nothing.
                    declineCall(context);

                    Log.e("reject", "reject");
                    Intent myService = new Intent(context, NBI_Incoming_Service.class);
                    context.stopService(myService);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("decline", e.toString());
                }


            }
        });

        // The view is added last, after every listener is wired. addView throws if the window type
        // is not permitted, and nothing here catches it.
        windowManager.addView(view, params);
    }

    /**
     * Collects a resource id for every field of R.raw by looking up each field name as a "raw"
     * resource, in the order reflection returns the fields.
     */
    public void listRaw() {
        Field fields[] = R.raw.class.getFields();

        list = new int[fields.length];
        for (int count = 0; count < fields.length; count++) {
            int resourceID;
            Field field = fields[count];
            String resourceName = field.getName();
            resourceID = context.getResources().getIdentifier(
                    resourceName, "raw", context.getPackageName());
            list[count] = resourceID;
            Log.i("Raw Asset: ", fields[count].toGenericString());
        }
    }

    /**
     * Picks the answer method by API level: TelecomManager from 26, a media-session hook event
     * from 23, a shell key event from 21, and broadcast hook events below that.
     */
    public void call_Receive() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                TelecomManager tm = (TelecomManager) context
                        .getSystemService(Context.TELECOM_SERVICE);

                // acceptRingingCall throws SecurityException without the answer-calls permission;
                // the catch still stops the service so the overlay does not stay up.
                tm.acceptRingingCall();
                Intent myService = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(myService);
                Log.e("0", "0");
                // callReceive is set only when acceptRingingCall returned without throwing.
                NBI_PhonecallReceiver.callReceive = true;
            } catch (Exception e) {
                Log.e("exception_e", e.toString());
                Intent myService = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(myService);
            }


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("23", "23");

            // The hook event is sent on a new thread, and the service is stopped right away
            // without waiting for it.
            new Thread(new Accept_receiver(context)).start();

            Intent myService = new Intent(context, NBI_Incoming_Service.class);
            context.stopService(myService);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            new Thread(new Receive()).start();

            Intent myService = new Intent(context, NBI_Incoming_Service.class);
            context.stopService(myService);

        } else {
            // Sends a lone ACTION_UP broadcast first, then tries the shell key event with its own
            // broadcast fallback.
            acceptCall(context);
            answerCall();
            Log.e("else", "else");
            Intent myService = new Intent(context, NBI_Incoming_Service.class);

            context.stopService(myService);
        }


    }

    /**
     * Tries the shell input command first. Only when exec itself throws IOException does it
     * broadcast a hook down/up pair and stop the service; a command that starts but fails goes
     * unnoticed.
     */
    class Receive implements Runnable {

        @Override
        public void run() {
            try {
                // The HEADSETHOOK key code is passed as a number to the input keyevent command.
                Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
            } catch (IOException e) {
                Intent headSetButtonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                Intent headSetButtonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(headSetButtonDownIntent, "android.permission.CALL_PRIVILEGED");
                context.sendOrderedBroadcast(headSetButtonUpIntent, "android.permission.CALL_PRIVILEGED");

                Intent myService = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(myService);

            }


        }
    }

    /**
     * Stops video playback and removes the overlay view, if one is shown.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.e("stop", "stop");
        if (videoView != null) {
            videoView.stopPlayback();
        }
        removeOverlay();
        // Callers pass an Intent for this class, so the super call stops this same service after
        // the overlay is removed.
        return super.stopService(name);
    }

    // A service restarted with a null intent, or already stopped, has no overlay to remove.
    private void removeOverlay() {
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    /**
     * Same shell-first order as Receive, but the broadcast fallback here does not stop the
     * service.
     */
    public void answerCall() {
        try {
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (IOException e) {
            answerRingingCallWithIntent();
        }
    }

    /**
     * Acts out plugging in a headset, pressing and releasing the hook button, then unplugging, in
     * that order. Each step is an ordered broadcast limited to receivers that hold the named
     * permission.
     */
    public void answerRingingCallWithIntent() {
        try {
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            // FLAG_RECEIVER_REGISTERED_ONLY limits the plug broadcasts to receivers registered at
            // runtime, so no manifest receiver is woken.
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            // state 1 means plugged in and microphone 1 means the headset has a microphone; the
            // unplug intent below repeats this with state 0.
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(headSetPluggedIntent, "android.permission.CALL_PRIVILEGED");


            Intent headSetButtonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(headSetButtonDownIntent, "android.permission.CALL_PRIVILEGED");

            Intent headSetButtonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(headSetButtonUpIntent, "android.permission.CALL_PRIVILEGED");


            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the hidden getITelephony method on the runtime class of the TelephonyManager and
     * calls endCall on the binder it returns.
     */
    private void declineCall(Context context) {

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);

            boolean success = telephonyService.endCall();
            // When endCall returns false the service is not stopped here; the reject button's
            // handler stops it afterwards.
            if (success) {


                Intent myService = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(myService);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("e_decline", e.toString());
            Log.e("decline", "catch");
            Intent myService = new Intent(context, NBI_Incoming_Service.class);
            context.stopService(myService);

        }
    }

    /**
     * Answers by sending a hook event to the telephony media session. Runs on its own thread,
     * started by call_Receive on API 23 to 25.
     */
    class Accept_receiver implements Runnable {

        Context con;

        Accept_receiver(Context context) {
            con = context;
        }

        @Override
        @SuppressLint({"WrongConstant", "NewApi"})
        public void run() {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mMediaSessionManager = (MediaSessionManager) con.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    // getActiveSessions throws SecurityException unless the given component is an
                    // enabled notification listener; the catch below only prints it.
                    List<MediaController> mControllers = mMediaSessionManager.getActiveSessions(new ComponentName(con.getApplicationContext(), NBI_Service_class.class));
                    for (MediaController mediaController : mControllers) {
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            // the telecom session controls the active call
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            Log.e("accept", "23cut");
                            // Only the first matching session gets the event.
                            break;
                        }
                    }
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * On IDLE or OFFHOOK, when the receiver's state is the same, sets end and stops the service.
     * RINGING clears end and stores the number. end stays true until the next RINGING, and
     * onStartCommand skips the overlay while it is set.
     */
    class CallStateListener extends PhoneStateListener {
        /**
         * Holds the context passed in; the switch below uses the service's own context field.
         */
        private Context context1;

        public CallStateListener(Context context) {
            this.context1 = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Do the work on Idle state.
                    try {
                        // Stops only when the receiver's static state agrees, so an IDLE seen only
                        // by this listener leaves the overlay up.
                        if (NBI_PhonecallReceiver.state == TelephonyManager.CALL_STATE_IDLE) {
                            end = true;
                            Log.e("in service", "idle");
                            Intent myService = new Intent(context, NBI_Incoming_Service.class);
                            context.stopService(myService);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Do the work on OFFHOOK state.
                    try {
                        // As with IDLE, the receiver's state must also be OFFHOOK before end is
                        // set and the service stops.
                        if (NBI_PhonecallReceiver.state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            end = true;
                            NBI_PhonecallReceiver.text = "Outgoing...";
                            Log.e("in service", "idle");
                            Intent myService = new Intent(context, NBI_Incoming_Service.class);
                            context.stopService(myService);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Do the work on RINGING state.
                    try {
                        end = false;
                        // The new number is stored but the overlay is not rebuilt; the next call
                        // to overLayScreen uses it.
                        number = incomingNumber;
                        NBI_PhonecallReceiver.text = "Incoming...";
                        Log.e("in service", incomingNumber);
                    } catch (Exception e) {
                    }
                    break;
            }

        }

    }

    /**
     * Sends a hook press as two ordered broadcasts, ACTION_DOWN then ACTION_UP, each limited to
     * receivers holding the named permission.
     */
    public static void answerPhoneHeadsethook(Context context) {
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonDown,
                "android.permission.CALL_PRIVILEGED");

        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp,
                "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Sends a single ACTION_UP hook event with no matching ACTION_DOWN.
     */
    public static void acceptCall(Context context) {
        Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        btnUp.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(btnUp,
                "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Looks up the number through PhoneLookup sorted by display name, so with several matches the
     * alphabetically first name is returned; contactID is kept from that same row.
     */
    private String getContactDetails(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID}, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                contactID = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            } else {
                // No matching row gives "Unknown"; only a null cursor leaves the previous name in
                // place.
                contactName = "Unknown";
            }
            c.close();
        }

        return contactName;
    }

    /**
     * Starts from the bundled placeholder image and replaces it with each row's photo that loads.
     * With several matches, the last loaded photo is returned, and a failed load keeps the
     * previous bitmap.
     */
    public Bitmap getContactsPhoto(String phoneNumber) {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image);

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor contactLookupCursor = getContentResolver().query(uri, null, null, null, null);
        // No cursor means no lookup was possible, so the placeholder is returned.
        if (contactLookupCursor == null) {
            return bitmap;
        }

        while (contactLookupCursor.moveToNext()) {
            String photoUri = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            if (photoUri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        contactLookupCursor.close();
        return bitmap;
    }

    /**
     * Base64.decode throws IllegalArgumentException when the text is not valid Base64, and this
     * method does not catch it.
     */
    public static Bitmap decodeBase64(String input) {
        // The result is null when the bytes are not a decodable image.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

}
