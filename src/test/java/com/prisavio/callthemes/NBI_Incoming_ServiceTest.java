/*
 * Drives the incoming-call overlay service. A simulated ringing call starts the service with the
 * caller's number. The tests then check the foreground notification, the overlay's caller text,
 * photo, background and video, the accept and reject buttons, replacement of the overlay on a
 * second ring, its removal on destroy, and hiding on off-hook or idle broadcasts. Contact names
 * come from a fake contacts provider registered in setUp. The static call state on
 * NBI_PhonecallReceiver is reset before each test, so one test's call cannot leak into the next.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;

@RunWith(NBI_Incoming_ServiceTest.PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NBI_Incoming_ServiceTest {

    /**
     * Loads the project's declaration of the phone's hidden ITelephony instead of android-all's,
     * which has no endCall().
     */
    public static class PhoneRunner extends RobolectricTestRunner {
        public PhoneRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The exclusion is built on top of the default configuration for each test method, so
            // every other class is still loaded as usual.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
        }
    }

    /** The phone's contacts provider: one contact, Alice, at 5551234, without a photo. */
    public static class ContactsProvider extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The same three columns are offered for every query, whatever projection is asked
            // for.
            String[] columns = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any number other than 5551234 gets an empty cursor, which is how the unknown-caller
            // test gets no contact; PHOTO_URI is null even for the known contact.
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice", "7", null});
            }
            return cursor;
        }
    }

    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Both statics are reset here because static fields keep their values between tests.
        NBI_PhonecallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
        NBI_PhonecallReceiver.callReceive = false;
    }

    /**
     * Sets the telephony state to ringing, then creates and starts the service with the number in
     * the "incomingNumber" extra, using start id 1. Clearing the started services afterwards means
     * that later checks see only what the test itself causes.
     */
    NBI_Incoming_Service ring(String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        Intent intent = new Intent(app, NBI_Incoming_Service.class).putExtra("incomingNumber", number);
        NBI_Incoming_Service service = Robolectric.buildService(NBI_Incoming_Service.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).clearStartedServices();
        return service;
    }

    /**
     * Assumes the drawable is a BitmapDrawable and reads its first pixel.
     */
    static int colourOf(android.graphics.drawable.Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    int bundledColour(int id) {
        return BitmapFactory.decodeResource(app.getResources(), id).getPixel(0, 0);
    }

    @Test
    public void ringingShowsTheCallScreenWithTheChosenBackgroundAndVideo() {
        Bitmap bg = BitmapFactory.decodeResource(app.getResources(), R.drawable.bg_05);
        // The background is stored in the same Base64 form the picker writes, and the path is any
        // string, since only the video view's recorded path is compared.
        pref.edit().putString("bg", NBI_BG_Adapter.BitmapToString(bg)).putString("path", "/videos/chosen.mp4").commit();

        NBI_Incoming_Service service = ring("5551234");
        // A small icon on the last foreground notification shows the service went to the
        // foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // A non-null parent means the overlay view was added to a window.
        assertNotNull(service.view.getParent());
        // Expected format: the contact name, a newline, then the number.
        assertEquals("Alice\n5551234", service.tv_number.getText().toString());
        // The photo is still a rounded drawable even though this contact has no photo URI.
        assertTrue(service.img_photo.getDrawable() instanceof RoundedBitmapDrawable);
        // layout1 is static on the service, so it is read from the class rather than from the
        // instance.
        assertEquals(bg.getPixel(0, 0), colourOf(NBI_Incoming_Service.layout1.getBackground()));
        assertEquals("/videos/chosen.mp4", shadowOf(service.videoView).getVideoPath());
        // Both buttons should have an animation set once the overlay shows.
        assertNotNull(service.img_receive.getAnimation());
        assertNotNull(service.img_reject.getAnimation());
    }

    @Test
    public void unknownCallerWithNothingChosenGetsTheBundledDefaults() throws Exception {
        // The test creates an empty vid_01.mp4 in the app's folder, because that file's path is
        // what the video view should get when no "path" is stored.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        folder.mkdirs();
        new File(folder, "vid_01.mp4").createNewFile();

        NBI_Incoming_Service service = ring("5550000");
        // A number with no contact row is shown as "Unknown".
        assertEquals("Unknown\n5550000", service.tv_number.getText().toString());
        // The fallback photo is R.drawable.image, compared by its first pixel after rounding.
        assertEquals(bundledColour(R.drawable.image),
                ((RoundedBitmapDrawable) service.img_photo.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(bundledColour(R.drawable.bg_00), colourOf(NBI_Incoming_Service.layout1.getBackground()));
        assertEquals(new File(folder, "vid_01.mp4").getPath(), shadowOf(service.videoView).getVideoPath());
    }

    @Test
    public void acceptAnswersTheCallAndRemovesTheCallScreen() {
        NBI_Incoming_Service service = ring("5551234");
        service.img_receive.performClick();
        // Accepting detaches the overlay, stops the service and sets the receiver's static
        // callReceive flag.
        assertNull(service.view.getParent());
        assertEquals(NBI_Incoming_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(NBI_PhonecallReceiver.callReceive);
    }

    @Test
    public void rejectRemovesTheCallScreenEvenWhenEndingTheCallFails() {
        NBI_Incoming_Service service = ring("5551234");
        // Rejecting must detach the overlay and stop the service, the same as accepting.
        service.img_reject.performClick();
        assertNull(service.view.getParent());
        assertEquals(NBI_Incoming_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anotherRingReplacesTheCallScreenAndAStopFromOutsideRemovesIt() {
        NBI_Incoming_Service service = ring("5551234");
        View first = service.view;
        // A second start with a different number and start id 2 must detach the first overlay
        // before attaching a new one.
        service.onStartCommand(new Intent().putExtra("incomingNumber", "5550000"), 0, 2);
        assertNull(first.getParent());
        assertNotNull(service.view.getParent());

        // A destroy coming from outside must also detach the current overlay.
        service.onDestroy();
        assertNull(service.view.getParent());
    }

    @Test
    public void offhookOrIdleBroadcastHidesTheCallScreenAndStopsTheService() {
        // The service flag is on, so the receiver reacts to the broadcasts.
        pref.edit().putBoolean("service", true).commit();
        // Each state gets its own fresh ring, so off-hook and idle are each checked starting from
        // a ringing call.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            ring("5551234");
            app.sendBroadcast(NBI_PhonecallReceiverTest.phoneState(state, null));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, NBI_Incoming_Service.layout1.getVisibility());
            // The stop arrives as an intent for the service carrying a "stop" extra set to true.
            Intent stopped = shadowOf(app).getNextStoppedService();
            assertEquals(NBI_Incoming_Service.class.getName(), stopped.getComponent().getClassName());
            assertTrue(stopped.getBooleanExtra("stop", false));
        }
    }
}
