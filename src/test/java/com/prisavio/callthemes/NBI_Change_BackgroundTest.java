/*
 * Checks the background picker screen under Robolectric. Once its loading work has run, the grid
 * should hold the fifteen bundled backgrounds in resource order. Tapping one should store its
 * position and a Base64 copy of its bitmap in the "VideoPath" preferences, and move the tick mark
 * onto it. Bitmaps are compared by their first pixel and, for the stored one, also by size.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NBI_Change_BackgroundTest {

    @Test
    public void gridHoldsTheBundledBackgroundsAndTapStoresTheChoice() {
        // Runs AsyncTask work inline on the calling thread, so the screen's loading finishes
        // during setup instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NBI_Change_Background screen = Robolectric.setupActivity(NBI_Change_Background.class);
        // Draining the main looper lets the posted completion run, which is when the progress
        // dialog should have been dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());

        RecyclerView grid = screen.findViewById(R.id.rcv_bg);
        NBI_BG_Adapter adapter = (NBI_BG_Adapter) grid.getAdapter();
        assertEquals(15, adapter.getItemCount());
        // Adapter index i must hold bg_i; for example, index 4 is bg_04, which the tap below
        // relies on.
        int[] ids = {R.drawable.bg_00, R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03, R.drawable.bg_04,
                R.drawable.bg_05, R.drawable.bg_06, R.drawable.bg_07, R.drawable.bg_08, R.drawable.bg_09,
                R.drawable.bg_10, R.drawable.bg_11, R.drawable.bg_12, R.drawable.bg_13, R.drawable.bg_14};
        for (int i = 0; i < ids.length; i++) {
            Bitmap bundled = BitmapFactory.decodeResource(screen.getResources(), ids[i]);
            assertEquals(bundled.getPixel(0, 0), adapter.bg_arr.get(i).getPixel(0, 0));
        }

        // Tapping the image of the fifth laid-out item should select position 4.
        grid.getChildAt(4).findViewById(R.id.img_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences pref = screen.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        assertEquals(4, pref.getInt("bg_pos", -1));
        // The stored string is decoded with the call screen's own decoder, so this also checks
        // that the adapter's encoding is readable where it is later used.
        Bitmap stored = NBI_Incoming_Service.decodeBase64(pref.getString("bg", null));
        Bitmap bundled = BitmapFactory.decodeResource(screen.getResources(), R.drawable.bg_04);
        assertEquals(bundled.getWidth(), stored.getWidth());
        assertEquals(bundled.getHeight(), stored.getHeight());
        assertEquals(bundled.getPixel(0, 0), stored.getPixel(0, 0));
        // Only the laid-out children are checked, and exactly one of them, the tapped one, should
        // show the tick.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int tick = grid.getChildAt(i).findViewById(R.id.img_done).getVisibility();
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, tick);
        }
    }
}
