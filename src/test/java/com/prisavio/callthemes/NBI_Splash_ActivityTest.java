/*
 * Runs the splash screen under Robolectric and drives the main looper's clock by hand. The first
 * test shows that the splash starts the main screen at exactly 2000 ms. It then builds that screen
 * from the captured intent, draws its decor view into a bitmap and writes it out as a PNG. The
 * second test sets the stub's static EEA flag and agrees to the consent dialog. It then checks
 * that a second launch shows no dialog, and it restores the flag because the flag outlives each
 * test.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.ayoubfletcher.consentsdk.ConsentSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does. It also serves as the README's start command: it prints the
 * screen reached after the splash and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NBI_Splash_ActivityTest {

    @Test
    public void splashOpensMainScreenAfterTwoSeconds() throws Exception {
        // resumed but not yet drawn, so the clock still stands where onCreate posted the timer
        Activity splash = Robolectric.buildActivity(NBI_Splash_Activity.class).create().start().resume().get();
        // One millisecond short of two seconds, nothing has started yet; peek leaves any intent
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The last millisecond reaches 2000 ms, and getNextStartedActivity consumes the intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NBI_MainActivity.class.getName(), next.getComponent().getClassName());

        // setup() runs through resume and visible, so the decor is laid out and its width and
        // height can size the bitmap.
        Activity main = Robolectric.buildActivity(NBI_MainActivity.class, next).setup().get();
        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist.
        File picture = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + main.getClass().getName() + ", picture: " + picture);
    }

    @Test
    public void consentDialogIsShownOnceInsideTheEea() {
        ConsentSDK.withinEea = true;
        try {
            Robolectric.setupActivity(NBI_Splash_Activity.class);
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(consent.isShowing());
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the click before the dialog and preferences are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(consent.isShowing());
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("consentpreff", 0).getBoolean("isDone", false));

            // Clears the recorded dialog, so a null afterwards means the second launch created
            // none.
            ShadowDialog.reset();
            Robolectric.setupActivity(NBI_Splash_Activity.class);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            ConsentSDK.withinEea = false;
        }
    }
}
