/*
 * Shows a full-screen call screen above other apps while a call rings, with a looping video, the
 * caller's name and photo, and buttons to answer or end the call. A start command carrying extras
 * calls overLayScreen unless end is set, and the background and video come from the "VideoPath"
 * preferences or from bundled resources. CallStateListener is registered once for the service's
 * life; it keeps end and number current and, on idle or off-hook, asks to stop
 * NBI_Incoming_Service. Since context is this service, every such request runs the overridden
 * stopService, which removes the overlay first. Answering picks a method by platform version, and
 * declining goes through the hidden telephony endCall.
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
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Fields are filled in onStartCommand and overLayScreen. view holds the one overlay added to
 * windowManager, and removeOverlay checks that it still has a parent before removing it.
 */
public class NBI_My_Service extends Service {

    /**
     * Root of the inflated overlay, whose background comes from the "bg" preference; being static,
     * it points at the most recently inflated overlay.
     */
    public static RelativeLayout layout1;
    LinearLayout layout_text;
    RelativeLayout relative_top, relative_bottom, relative_text;
    ImageView  img_photo, img_reject, img_receive,img_photo1,img_bg;
    /**
     * Resource ids of every field in R.raw, filled by listRaw; only list[0] is read, as the
     * fallback video.
     */
    int[] list;
    LayoutInflater inflater;
    View view;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    VideoView videoView;
    SharedPreferences pref;
    SharedPreferences.Editor et;
    DisplayMetrics dm;
    /**
     * Display size in pixels, read on each start command; overlay children are scaled from a 1080
     * by 1920 reference against these.
     */
    int screenwidth, screenheight;
    TextView tv_text, tv_number, tv_name;
    public static String text;
    Context context;
    TelephonyManager telephonyManager;
    String number;



    /**
     * Shared with CallStateListener: set true once the call goes idle or off-hook, and false again
     * when it rings.
     */
    boolean end = false;
    String contactName;
    /**
     * path is the saved video path read from preferences; null means the bundled fallback video is
     * played.
     */
    String contactID,path=null;
    /**
     * Null until the first start command registers it; the null check there keeps later commands
     * from registering a second listener.
     */
    CallStateListener phoneStateListener;


    public NBI_My_Service() {
    }

    /**
     * The service is only started, never bound; returning null refuses any bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A stop from outside does not pass through stopService below.
        removeOverlay();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * On Android 8.0 and up the service runs in the foreground with an empty-text notification on
     * channel my_channel_01; creating a channel that already exists changes nothing. Below 8.0 it
     * stays a plain started service.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setSmallIcon(R.drawable.accept)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(1, notification);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("start","start");
        context = this;
        // Metrics and preferences are read again on each command, so the next overlay uses the
        // current screen size and any newly saved video path.
        dm = context.getResources().getDisplayMetrics();
        screenheight = dm.heightPixels;
        screenwidth = dm.widthPixels;
        pref = context.getSharedPreferences("VideoPath", MODE_PRIVATE);
        et = pref.edit();
        telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        // One call-state listener for the service's life; onDestroy unregisters it.
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener(context);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(intent != null)
        {
            Log.e("intent","not null");
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                Log.e("bundle","not null");
                // May be null when the extra is missing; overLayScreen then skips the caller name
                // and photo.
                number = extras.getString("incomingNumber");
                // end is set by CallStateListener when the call goes idle or off-hook. If the
                // call is already over when this command arrives, no overlay is added.
                if(end)
                {
                    Log.e("end","true");
                }
                else
                {
                    Log.e("end","false");

                overLayScreen();}

            }
        }
        else
        {
            Log.e("intent","null");
        }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent, which only logs and adds no overlay.
        return Service.START_STICKY;
    }


    @Override
    public boolean stopService(Intent name) {
        Log.e("stop","stop");
        removeOverlay();
        return super.stopService(name);
    }

    // With a null-intent restart, or after a stop, there is no overlay to remove.
    private void removeOverlay() {
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    /**
     * Builds the window parameters, inflates and sizes the overlay, picks the background and
     * video, wires the two buttons and adds the view. It is called only from onStartCommand, and
     * only when end is false.
     */
    public void overLayScreen() {

        // From Android 8.0 app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ERROR, which also gets FLAG_LAYOUT_IN_SCREEN so the window covers the whole
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("0_param","param");
            params =new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }
        else{
            Log.e("1_param","param");
             params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }




        // Pinned to the top-left at offset 0,0, so with MATCH_PARENT sizes the window fills the
        // display.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        // A second start command replaces the overlay that is still up.
        removeOverlay();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.nbi_activity_main, null);
        layout1 = view.findViewById(R.id.layout);
        videoView = view.findViewById(R.id.videoview);
        img_reject = view.findViewById(R.id.img_reject);

        img_receive = view.findViewById(R.id.img_receive);
        img_photo = view.findViewById(R.id.img_photo);
        tv_number = view.findViewById(R.id.tv_number);

        // This local params hides the field of the same name, which is why addView at the end
        // passes this.params. The video fills its parent and sits centered.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);

        // The photo box is 287 px on a 1080 by 1920 screen. On 720 by 1280, 287*720/1080 and
        // 287*1280/1920 both truncate to 191. The top margin is a fixed 30 px.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(287 * screenwidth / 1080, 287 * screenheight / 1920);
        params1.setMargins(0, 30, 0, 0);
        params1.gravity = Gravity.CENTER;
        img_photo.setLayoutParams(params1);

        // The number text spans the full screen width and wraps its height.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(

                screenwidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 30, 0, 0);
        params3.gravity = Gravity.CENTER;
        tv_number.setLayoutParams(params3);


        // The answer and reject buttons are 200 px squares at 1080 by 1920, or 133 at 720 by 1280.
        // They are inset from the sides by a seventh of the width and from the bottom by a sixth
        // of it, which is 102 and 120 px at width 720.
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                200 * screenwidth / 1080, 200 * screenheight / 1920);
        params4.setMargins(screenwidth / 7, 0, 0, screenwidth / 6);
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        img_receive.setLayoutParams(params4);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                200 * screenwidth / 1080, 200 * screenheight / 1920);
        params5.setMargins(0, 0, screenwidth / 7, screenwidth / 6);
        params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        img_reject.setLayoutParams(params5);

        // Both buttons start the same Animation object, so they shake in step.
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.button_anim);
        img_reject.startAnimation(shake);
        img_receive.startAnimation(shake);

        // A saved "bg" string is a Base64 image decoded by decodeBase64; without one the bundled
        // bg_00 drawable is used.
        String encodedString = pref.getString("bg", null);
        if (encodedString != null) {

            Bitmap bitmap = decodeBase64(encodedString);

            layout1.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_00);

            layout1.setBackground(new BitmapDrawable(context.getResources(), bitmap));

        }
// Incoming call: try to get the caller details
        if (number != null) {

            // Both lookups query PhoneLookup by this number. The photo falls back to the bundled
            // image drawable, and the name falls back to "Unknown" when no contact matches.
            String name = getContactDetails(number);
            Bitmap photo = getContactsPhoto(number);



            if (photo != null) {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
                // The radius is half the longer side, for example 150 for a 300 by 200 photo;
                // setCircular then makes the drawable a circle.
                roundedBitmapDrawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
                roundedBitmapDrawable.setCircular(true);

                img_photo.setImageDrawable(roundedBitmapDrawable);
            }

            // Name and number share the one number view, on two lines.
            tv_number.setText(name+"\n"+number);

        }
        // Same "VideoPath" file as pref. A stored "path" is played from the file system; otherwise
        // the first raw resource is played.
        SharedPreferences p=getSharedPreferences("VideoPath",Context.MODE_PRIVATE);
        p.edit();
        path = p.getString("path", null);
        if(path != null)
        {

            // start is called before preparation finishes. onPrepared starts playback again and
            // sets looping, and onCompletion restarts it, so the video repeats until the overlay
            // is removed.
            videoView.setVideoPath(path);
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
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.start();
                    mediaPlayer.setLooping(true);
                }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the overlay stays up without video.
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
        else {
            // listRaw fills list in R.raw field order, and list[0] is the id of the first raw
            // resource, used as the default theme video.
            listRaw();
            String sampleVideo = "android.resource://" + context.getPackageName() + "/raw/" + list[0];
            videoView.setVideoPath(sampleVideo);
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
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.start();
                    mediaPlayer.setLooping(true);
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


        // Answering goes through call_Receive, which picks its method by platform version.
        img_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call_Receive();
            }
        });

        // The stop request here goes through this service's stopService, so the overlay is removed
        // even when declineCall throws inside; declineCall may already have made the same request.
        img_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    declineCall(context);
                        Log.e("reject","reject");
                        Intent i=new Intent(context,NBI_Incoming_Service.class);
                        context.stopService(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("decline", String.valueOf(e));
                }
            }
        });


        // The field params, not the local RelativeLayout params above, holds the window parameters
        // built at the top.
        windowManager.addView(view, this.params);
    }

    /**
     * Reads R.raw's fields by reflection and looks each name up again with getIdentifier, which
     * returns 0 for a name it cannot find. The array is allocated anew on each call and sized to
     * the field count.
     */
    public void listRaw() {

        Field[] draw = R.raw.class.getFields();
        list = new int[draw.length];


        for (int i = 0; i < draw.length; i++) {
            String resName = draw[i].getName();
            int resID = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
            list[i] = resID;
            Log.i("Raw Asset: ", draw[i].toGenericString());
        }

    }

    /**
     * Each branch ends by asking to stop NBI_Incoming_Service, which through stopService also
     * removes the overlay. On 5.x, and from 6.0 to below 8.0, the answer runs on a new thread, so
     * the stop request is sent without waiting for it.
     */
    public void call_Receive() {

        // Device Android 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {

                TelecomManager telecomManager = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
                // acceptRingingCall needs the ANSWER_PHONE_CALLS permission. Without it a
                // SecurityException lands in the catch, which still sends the stop request but
                // leaves callReceive unset.
                telecomManager.acceptRingingCall();

                Intent i = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(i);
                Log.e("0","0");
                // Set only after acceptRingingCall returned without throwing.
                NBI_PhonecallReceiver.callReceive = true;

            } catch (Exception e) {
                Log.e("exception_e", String.valueOf(e));

                        Intent i=new Intent(context,NBI_Incoming_Service.class);
                        context.stopService(i);
            }
        } else {

            //	Device Android 6.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("23","23");
                new Thread(new Accept_receiver(context)).start();
                Intent i = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(i);
            }
            // Device Below Android 6.0
            else {

                //	Device Android 5.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    new Thread(new Receive()).start();
                    Intent i = new Intent(context, NBI_Incoming_Service.class);
                    context.stopService(i);
                    //	Device Below Android 5.0
                } else {
                    // Below 5.0, a single headset-hook key-up broadcast is sent first, then
                    // answerCall also tries the shell input command.
                    acceptCall(context);
                    answerCall();
                    Log.e("else","else");
                    Intent i = new Intent(context, NBI_Incoming_Service.class);
                    context.stopService(i);

                }
            }

        }

    }
    /**
     * Runs the input tool to inject a headset-hook key press. exec returns once the process starts
     * and its result is never awaited, so only an IOException from starting it leads to the
     * broadcast fallback.
     */
    public void answerCall() {

        try {
            String keyCommand = "input keyevent " +
                    Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
            Runtime.getRuntime().exec(keyCommand);
        } catch (IOException e) {
            // Runtime.exec(String) had an I/O problem, try to fall back
            answerRingingCallWithIntent();
        }
    }

    /**
     * Sends a wired headset plug, a headset-hook press and release, then an unplug, as ordered
     * broadcasts that reach only receivers holding CALL_PRIVILEGED. The button events come while
     * the headset is reported as plugged in. FLAG_RECEIVER_REGISTERED_ONLY limits the plug intents
     * to registered receivers. Any exception is printed and swallowed.
     */
    public void answerRingingCallWithIntent() {

        try {
            // Simulate a press of the headset button to pick up the call
            Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("state", 1);
            intent.putExtra("microphone", 1);
            intent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");

            Intent buttonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_HEADSETHOOK);

            buttonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            context.sendOrderedBroadcast(buttonDownIntent,
                    "android.permission.CALL_PRIVILEGED");

            Intent buttonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            buttonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            context.sendOrderedBroadcast(buttonUpIntent,
                    "android.permission.CALL_PRIVILEGED");

            intent = new Intent(Intent.ACTION_HEADSET_PLUG);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("state", 0);
            intent.putExtra("microphone", 1);
            intent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reaches the hidden ITelephony binder by calling TelephonyManager's private getITelephony
     * method through reflection, then ends the call. The incoming service is stopped when endCall
     * returns true or when any step throws, and a false result leaves it running. The parameter
     * hides the context field, but both are this service here.
     */
    private void declineCall(Context context) {

            final TelephonyManager telephony =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                final Method getITelephony =
                        Class.forName(telephony.getClass().getName()).getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephony.invoke(telephony);
                if(iTelephony.endCall()){
                        context.stopService(new Intent(context,NBI_Incoming_Service.class));

                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("e_decline", String.valueOf(e));
                Log.e("decline","catch");
                context.stopService(new Intent(context,NBI_Incoming_Service.class));

            }
    }


    /**
     * Sends a headset-hook press and then its release as two ordered broadcasts for
     * CALL_PRIVILEGED holders; being static, it needs only a Context.
     */
    public static void answerPhoneHeadsethook(Context context) {

        Intent answerCall = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_HEADSETHOOK);
        answerCall.putExtra(Intent.EXTRA_KEY_EVENT, keyDown);
        context.sendOrderedBroadcast(answerCall, "android.permission.CALL_PRIVILEGED");
        Intent upCall = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK);
        upCall.putExtra(Intent.EXTRA_KEY_EVENT, keyUp);
        context.sendOrderedBroadcast(upCall, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Sends only the key-up half of a headset-hook press.
     */
    public static void acceptCall(Context context) {

        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent k = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        i.putExtra(Intent.EXTRA_KEY_EVENT, k);
        context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Used on Android 5.x. It tries the shell input command first, and only if starting that
     * command throws IOException does it send the down and up broadcasts and ask again, from this
     * worker thread, to stop NBI_Incoming_Service.
     */
    class Receive implements Runnable {

        @Override
        public void run() {
            try {

                String keyCommand = "input keyevent " +
                        Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                Runtime.getRuntime().exec(keyCommand);


            } catch (IOException e) {
                Intent intentHeadsetGp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent downEventGp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                intentHeadsetGp.putExtra(Intent.EXTRA_KEY_EVENT, downEventGp);
                Intent upIntentHeadsetGp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent upEventGp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                upIntentHeadsetGp.putExtra(Intent.EXTRA_KEY_EVENT, upEventGp);
                // Down is sent before up, so receivers see a whole press.
                context.sendOrderedBroadcast(intentHeadsetGp, "android.permission.CALL_PRIVILEGED");
                context.sendOrderedBroadcast(upIntentHeadsetGp, "android.permission.CALL_PRIVILEGED");
                Intent i = new Intent(context, NBI_Incoming_Service.class);
                context.stopService(i);

            }
        }
    }

    /**
     * Used from Android 6.0 to below 8.0: finds the media session of the telecom package and sends
     * it a headset-hook key-up. getActiveSessions throws SecurityException unless the given
     * component is an enabled notification listener of this app, and that exception is caught and
     * printed.
     */
    class Accept_receiver implements Runnable {
        Context con;

        Accept_receiver(Context con) {
            this.con = con;
        }

        @Override
        @SuppressLint({"WrongConstant", "NewApi"})
        public void run() {

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    MediaSessionManager mediaSessionManager = (MediaSessionManager) con.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(con.getApplicationContext(), NBI_Service_class.class));

                    Iterator<MediaController> mediaControllerIterator = mediaControllerList.iterator();
                    while (mediaControllerIterator.hasNext()) {
                        MediaController mediaController = mediaControllerIterator.next();
                        // Only the first session owned by the telecom package gets the event; the
                        // loop stops there.
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            Log.e("accept", "23cut");
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Starts from the bundled image drawable and walks every matching contact row. Each row with a
     * photo URI replaces the result, so the last loadable photo wins and a failed load keeps the
     * earlier one. A null cursor returns the default.
     */
    public Bitmap getContactsPhoto(String number) {
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.image);
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
        if (cursor == null) {
            return photo;
        }
        while (cursor.moveToNext()) {


            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            if (photoUri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
        cursor.close();
        return photo;
    }
    /**
     * Returns the first matching display name in localized ascending order, or "Unknown" when no
     * row matches. contactName and contactID are fields, so a null cursor returns whatever an
     * earlier call left, which is null on the first call, and a miss leaves contactID unchanged.
     */
    private String getContactDetails(String number) {
        final Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));


        final String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
        };


        final Cursor cursor = this.getContentResolver().query(uri, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME +" COLLATE LOCALIZED ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            } else {
                contactName = "Unknown";
            }
            cursor.close();
        }
        return contactName;
    }
    /**
     * Malformed Base64 throws IllegalArgumentException. Bytes that are not an image make
     * BitmapFactory return null.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    /**
     * Reads the static state of NBI_PhonecallReceiver on each change to decide whether the call
     * has ended. Its stopService calls use the outer context, so each one also removes the
     * overlay.
     */
    class CallStateListener extends PhoneStateListener {
        private Context appContext;

        public CallStateListener(Context context) {
            appContext = context;
        }


        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Each case catches and ignores any exception, so a failing step never reaches
            // TelephonyManager's callback thread.
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        // Only when NBI_PhonecallReceiver.state is IDLE does going idle mark the
                        // call ended and stop the incoming-call service.
                        if (NBI_PhonecallReceiver.state == TelephonyManager.CALL_STATE_IDLE) {
                            end=true;
                            Log.e("in service","idle");
                            Intent i = new Intent(context, NBI_Incoming_Service.class);
                            context.stopService(i);
                        }
                    } catch (Exception e) {

                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        // Going off-hook with state OFFHOOK also sets the outgoing label. With
                        // state IDLE it just ends the overlay. Other states leave it in place.
                        if (NBI_PhonecallReceiver.state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            end=true;
                            NBI_PhonecallReceiver.text = "Outgoing...";
                            Log.e("in service","idle");
                            Intent i = new Intent(context, NBI_Incoming_Service.class);
                            context.stopService(i);
                        } else if (NBI_PhonecallReceiver.state == TelephonyManager.CALL_STATE_IDLE) {
                            end=true;
                            Log.e("in service","idle");
                            Intent i = new Intent(context, NBI_Incoming_Service.class);
                            context.stopService(i);
                        }
                    } catch (Exception e) {

                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        // Ringing clears end so that the next start command shows the overlay, and
                        // it replaces number with the number reported here.
                        end=false;
                        number = incomingNumber;
                        NBI_PhonecallReceiver.text = "Incoming...";

                        Log.e("in service",incomingNumber);
                    } catch (Exception e) {

                    }
                    break;

                default:
                    break;
            }


        }

    }
}
