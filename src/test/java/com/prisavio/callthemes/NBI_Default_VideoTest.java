/*
 * Checks the default-video screen. It should list only files ending in .mp4, in any letter case,
 * from a folder named after the app on external storage, sorted by name. It should mark the stored
 * choice, store the path and position of a tapped video, and copy the bundled video once storage
 * permission is granted on this screen. Each openGrid call builds a fresh activity, so the marks
 * it shows come back from preferences.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NBI_Default_VideoTest {
    File folder;
    SharedPreferences pref;

    @Before
    public void setUp() {
        // AsyncTask work runs inline, so the listing is complete when setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        // This is the folder the screen scans and the folder the bundled copy lands in.
        folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        pref = app.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
    }

    /**
     * Builds and lays out a new screen each time, then drains the main looper so the finished
     * listing reaches the grid.
     */
    RecyclerView openGrid() {
        NBI_Default_Video screen = Robolectric.setupActivity(NBI_Default_Video.class);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.rcv_video);
    }

    /**
     * A visible play icon on an item means it is the current choice.
     */
    static boolean marked(RecyclerView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.img_play).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsVideosInNameOrderAndTapStoresTheChoice() throws Exception {
        folder.mkdirs();
        // Only "C.MP4" and "b.mp4" qualify: the upper-case extension is still accepted, while the
        // text file and the file with no extension are skipped, which gives a count of 2.
        for (String name : new String[]{"C.MP4", "a.txt", "noext", "b.mp4"}) {
            new File(folder, name).createNewFile();
        }
        RecyclerView grid = openGrid();
        assertEquals(2, grid.getAdapter().getItemCount());
        // With no stored choice, the first item is the one marked.
        assertTrue(marked(grid, 0));

        // Item 1 is "C.MP4" because the sort ignores case ("b" before "c"); a plain string sort
        // would put the upper-case "C" first.
        grid.getChildAt(1).findViewById(R.id.img_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(folder, "C.MP4").getAbsolutePath(), pref.getString("path", null));
        assertEquals(1, pref.getInt("vid_pos", -1));
        assertFalse(marked(grid, 0));
        assertTrue(marked(grid, 1));

        // A fresh screen must restore vid_pos 1 from preferences and keep the same order.
        grid = openGrid();
        assertEquals(new File(folder, "b.mp4").getAbsolutePath(), ((NBI_Video_Adapter) grid.getAdapter()).pathList.get(0));
        assertFalse(marked(grid, 0));
        assertTrue(marked(grid, 1));
    }

    @Test
    public void missingOrEmptyFolderGivesAnEmptyGrid() {
        // A folder that does not exist yet and an empty folder must both give an empty grid rather
        // than fail.
        assertEquals(0, openGrid().getAdapter().getItemCount());
        folder.mkdirs();
        assertEquals(0, openGrid().getAdapter().getItemCount());
    }

    @Test
    public void storageGrantOnThisScreenCopiesTheBundledVideos() {
        NBI_Default_Video screen = Robolectric.setupActivity(NBI_Default_Video.class);
        // The screen asks for storage permission on its own when created, using its CODE.
        assertEquals(NBI_Default_Video.CODE, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] asked = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // A denied answer copies nothing; only the granted answer that follows makes vid_01.mp4
        // appear.
        screen.onRequestPermissionsResult(NBI_Default_Video.CODE, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(new File(folder, "vid_01.mp4").exists());
        screen.onRequestPermissionsResult(NBI_Default_Video.CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(folder, "vid_01.mp4").exists());
    }
}
