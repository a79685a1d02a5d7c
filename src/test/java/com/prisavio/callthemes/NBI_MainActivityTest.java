/*
 * Checks the main screen and its links to the rest of the app. It covers the service toggle and
 * restoring its saved flag at launch, copying the bundled video only when permissions are granted
 * and the file is missing, and that a copy which fails partway leaves no file behind. It also
 * checks the wake lock held by all three screens, the notification-listener and overlay permission
 * requests, picking a video from the gallery, and navigation to the two other screens and back.
 * Preferences are read from the "VideoPath" file that the service and receiver also use.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBI_MainActivityTest {
    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        // AsyncTask work such as the video copy runs inline, so its result can be checked straight
        // after setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Drains the queue of started activities, so that later getNextStartedActivity calls see only
     * new starts; it returns an empty list if nothing was started.
     */
    static List<Intent> startedActivities(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /**
     * Returns null both for a null intent and for an implicit intent with no component, such as a
     * settings action.
     */
    static String component(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Returns the resource id the view's drawable was created from, which is how the on and off
     * icons are told apart.
     */
    int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The bundled video is expected as vid_01.mp4 inside the folder named after the app.
     */
    File bundledVideo() {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/vid_01.mp4");
    }

    @Test
    public void serviceToggleSavesFlagAndStartsThenStopsService() {
        NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
        // Clears whatever launch started, so the next check sees only the toggle's own start.
        shadowOf(app).clearStartedServices();
        ImageView toggle = main.findViewById(R.id.img_service_on);

        // The first click switches the toggle on: it saves true, shows the on icon and starts the
        // service; the second click reverses all three and stops the service.
        toggle.performClick();
        assertTrue(pref.getBoolean("service", false));
        assertEquals(R.drawable.on, drawableOf(toggle));
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStartedService()));

        toggle.performClick();
        assertFalse(pref.getBoolean("service", true));
        assertEquals(R.drawable.off, drawableOf(toggle));
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void launchRestoresSavedServiceState() {
        // Launching with the flag on should show the on icon and start the service without
        // stopping it; launching with it off should show the off icon and send a stop.
        pref.edit().putBoolean("service", true).commit();
        NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
        assertEquals(R.drawable.on, drawableOf(main.findViewById(R.id.img_service_on)));
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStartedService()));
        assertNull(shadowOf(app).getNextStoppedService());

        pref.edit().putBoolean("service", false).commit();
        main = Robolectric.setupActivity(NBI_MainActivity.class);
        assertEquals(R.drawable.off, drawableOf(main.findViewById(R.id.img_service_on)));
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void grantedPermissionsCopyBundledVideosOnlyWhenMissing() throws Exception {
        // An instance is created only to read its permission list, so every permission the screen
        // asks for is already granted and it copies without asking.
        shadowOf(app).grantPermissions(new NBI_MainActivity().permisions);
        Robolectric.setupActivity(NBI_MainActivity.class);
        byte[] raw;
        try (InputStream in = app.getResources().openRawResource(R.raw.vid_01)) {
            raw = in.readAllBytes();
        }
        // The copied file must match the raw resource byte for byte.
        assertArrayEquals(raw, Files.readAllBytes(bundledVideo().toPath()));
        // The first broadcast sent carries the copied file's URI as its data.
        assertEquals(Uri.fromFile(bundledVideo()), shadowOf(app).getBroadcastIntents().get(0).getData());

        // Overwriting the file with three bytes and launching again shows that an existing file is
        // never copied over.
        Files.write(bundledVideo().toPath(), new byte[]{1, 2, 3});
        Robolectric.setupActivity(NBI_MainActivity.class);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(bundledVideo().toPath()));
    }

    @Test
    public void aCopyThatFailsMidwayLeavesNoFileThatLaterRunsWouldSkip() {
        // storage that fills up after the first kilobyte of the bundled video
        Context fullStorage = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources res = app.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new InputStream() {
                            int left = 1024;

                            @Override
                            public int read() throws IOException {
                                // left counts down from 1024, so the 1025th read is the first to
                                // throw.
                                if (left-- == 0) throw new IOException("No space left on device");
                                return 0;
                            }
                        };
                    }
                };
            }
        };
        // The copier is called directly with the failing context; no file may remain, because the
        // existence check shown above would otherwise skip every later copy.
        new PSI_Copy_Video(fullStorage).listRaw();
        assertFalse(bundledVideo().exists());
    }

    @Test
    public void screensLetGoOfTheirWakeLockWhenLeftAndTakeItBackOnReturn() {
        // Each of the three screens must release its wake lock on pause and hold it again on
        // resume.
        for (Class<? extends Activity> screen : List.of(NBI_MainActivity.class, NBI_Default_Video.class, NBI_Change_Background.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // The latest wake lock is the one created by the screen that was just set up.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            controller.pause();
            assertFalse(lock.isHeld());
            controller.resume();
            assertTrue(lock.isHeld());
        }
    }

    @Test
    public void permissionAnswerCopiesOnlyWhenAllAreGranted() {
        NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The screen asks for 8 permissions in one request.
        assertEquals(8, asked.length);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so only index 3 is refused
        // here.
        int[] results = new int[asked.length];
        results[3] = PackageManager.PERMISSION_DENIED;

        main.onRequestPermissionsResult(NBI_MainActivity.MY_PERMISSIONS_REQUEST_CODE, asked, results);
        assertFalse(bundledVideo().exists());

        // A second answer with every permission granted does trigger the copy.
        main.onRequestPermissionsResult(NBI_MainActivity.MY_PERMISSIONS_REQUEST_CODE, asked, new int[asked.length]);
        assertTrue(bundledVideo().exists());
    }

    @Test
    public void asksForListenerAndOverlayPermissionAndToastsTheOutcome() {
        NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
        // The listener settings screen is matched by its action string among all the activities
        // launch started.
        assertTrue(startedActivities(main).stream().anyMatch(
                i -> "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS".equals(i.getAction())));
        ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(NBI_MainActivity.REQUEST_CODE, overlay.requestCode);

        // Both results are RESULT_CANCELED; only the overlay setting changes between them, so the
        // toast follows the setting and not the result code.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sorry. Can't draw overlays without permission...", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("overlay permission granted ...", ShadowToast.getTextOfLatestToast());
    }

    /** The phone's media provider, answering the picked video's DATA path. */
    public static class MediaProvider extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // a picked file that the provider has no path for
            MatrixCursor cursor = new MatrixCursor("0".equals(uri.getLastPathSegment()) ? new String[]{"_display_name"} : projection);
            // The row holds a single value, so it fits only a one-column projection; id 7 gives
            // ".../picked7.mp4".
            cursor.addRow(new Object[]{"/storage/emulated/0/Movies/picked" + uri.getLastPathSegment() + ".mp4"});
            return cursor;
        }
    }

    @Test
    public void galleryPickStoresPathAndRestartsOrStopsService() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
        // Discards the overlay request made at launch, so the next request for a result is the
        // pick.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.img_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        assertEquals(NBI_MainActivity.Select_Video, pick.requestCode);

        // A cancelled pick leaves no path stored.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(pref.getString("path", null));

        // With the service flag on, a successful pick stores the path, toasts it, and starts the
        // service again.
        pref.edit().putBoolean("service", true).commit();
        shadowOf(app).clearStartedServices();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertEquals("/storage/emulated/0/Movies/picked7.mp4", pref.getString("path", null));
        assertEquals("/storage/emulated/0/Movies/picked7.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStartedService()));

        pref.edit().putBoolean("service", false).commit();
        while (shadowOf(app).getNextStoppedService() != null) ;
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/8")));
        // With the flag off, the new path is still stored but the service is stopped instead.
        assertEquals("/storage/emulated/0/Movies/picked8.mp4", pref.getString("path", null));
        assertEquals(NBI_Incoming_Service.class.getName(), component(shadowOf(app).getNextStoppedService()));

        // A URI whose row lacks the column and one whose authority has no provider registered here
        // must both leave the previous path in place.
        for (String noPath : new String[]{"content://media/external/video/media/0", "content://com.example.cloud/video/9"}) {
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(noPath)));
            assertEquals("/storage/emulated/0/Movies/picked8.mp4", pref.getString("path", null));
        }
    }

    @Test
    public void buttonsOpenTheOtherScreensAndTheirBackLeadsToMain() {
        // Screens and the buttons that open them are paired by index.
        Class<?>[] screens = {NBI_Default_Video.class, NBI_Change_Background.class};
        int[] buttons = {R.id.img_default_video, R.id.img_select_bg};
        for (int i = 0; i < screens.length; i++) {
            NBI_MainActivity main = Robolectric.setupActivity(NBI_MainActivity.class);
            // Clears the starts made at launch before the click.
            startedActivities(main);
            // The button should open the screen and finish main.
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), component(shadowOf(main).getNextStartedActivity()));
            assertTrue(main.isFinishing());

            Activity screen = Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            startedActivities(screen);
            // The screen's back button and the system back both go to main and finish the screen.
            screen.findViewById(R.id.img_back).performClick();
            assertEquals(NBI_MainActivity.class.getName(), component(shadowOf(screen).getNextStartedActivity()));
            assertTrue(screen.isFinishing());

            screen = Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            startedActivities(screen);
            screen.onBackPressed();
            assertEquals(NBI_MainActivity.class.getName(), component(shadowOf(screen).getNextStartedActivity()));
            assertTrue(screen.isFinishing());
        }
    }
}
