/*
 * Covers the game data's unzip on start, the extraction of downloaded archives, and the storage
 * and size helpers. Start-up unzip is keyed on the package versionCode saved under
 * KEY_CURRENT_VERSION. setVersionCode changes the installed versionCode in Robolectric's package
 * manager. startAgain builds a fresh GameActivity, which compares the two on start. Files are read
 * back as UTF-8 to show whether the data was rewritten.
 */
package com.minelor.spartanwar.utils.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;

import com.melrevik.bravedynasty.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DataUtilsTest extends GameTestCase {
    /**
     * Builds another activity the same way GameTestCase.startGame does and waits for its GL view,
     * which marks the end of start-up.
     */
    private GameActivity startAgain() {
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitUntil(() -> again.glSurfaceView != null);
        return again;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void setVersionCode(int code) {
        // The change goes through GameActivity.instance's package manager and holds for later
        // starts in the same test.
        shadowOf(GameActivity.instance.getPackageManager()).getInternalMutablePackageInfo(GameActivity.instance.getPackageName()).versionCode = code;
    }

    @Test
    public void startUnzipsOnceAndAgainForANewerVersion() throws Exception {
        File config = new File(DeviceInfo.getAppPath(), "config.lua");
        String original = read(config);
        assertTrue(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
        assertEquals(1, DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));

        // With the version unchanged, the edit survives a restart and no dialog appears, so the
        // start skipped unzipping; the reset keeps an older dialog from counting.
        Files.write(config.toPath(), "edited".getBytes("UTF-8"));
        ShadowDialog.reset();
        startAgain();
        assertEquals("edited", read(config));
        assertNull(ShadowDialog.getLatestDialog());

        // A newer versionCode, 2, makes the start unzip again. This restores the original config,
        // saves 2, and shows a progress dialog with the unzipping title that is dismissed once
        // done.
        setVersionCode(2);
        startAgain();
        assertEquals(original, read(config));
        assertEquals(2, DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_title_unzipping_file), shadowOf(progress).getTitle().toString());
        assertTrue(shadowOf(progress).hasBeenDismissed());
    }

    @Test
    public void aFailedUnzipShowsItsDialogAndLeavesTheDataNotUnzipped() throws Exception {
        // A file where the data's folder belongs makes every entry fail.
        File root = new File(DataUtils.getExternalCacheDir(), "Tommy");
        // Sorting in reverse puts each path before its parent, so every folder is empty when it is
        // deleted; a plain file then takes the folder's place.
        Files.walk(root.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        assertTrue(root.createNewFile());
        // Version 2 against the saved 1 forces an unzip, which then fails.
        setVersionCode(2);
        Robolectric.buildActivity(GameActivity.class).setup();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_msg_unzip_failed), shadowOf(failed).getMessage().toString());
        // The read defaults to true, so false means the flag was written false; the saved version
        // stays at 1.
        assertFalse(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, true));
        assertEquals(1, DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));
    }

    /**
     * Writes an archive whose entries each hold their own name as content; a name ending in "/"
     * becomes a directory entry.
     */
    private static File zip(File file, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        return file;
    }

    @Test
    public void downloadedArchivesAreExtractedBesideThemselvesAndDeleted() throws Exception {
        File dir = new File(activity.getFilesDir(), "download/patch");
        dir.mkdirs();
        // The first archive has a directory, a file inside it and a top-level file; the second has
        // one entry that climbs out of dir and one that climbs back in.
        File first = zip(new File(dir, "a.zip"), "maps/", "maps/m1.txt", "b.txt");
        File second = zip(new File(dir, "b.zip"), "../escaped.txt", "maps/../c.txt");
        DataUtils.unzipDownloadFile(first.getPath());
        DataUtils.unzipDownloadFile(second.getPath());
        assertEquals("maps/m1.txt", read(new File(dir, "maps/m1.txt")));
        assertEquals("b.txt", read(new File(dir, "b.txt")));
        // maps/../c.txt resolves inside dir and is written as c.txt; ../escaped.txt would land
        // beside dir and is not written; both archives are deleted afterwards.
        assertEquals("maps/../c.txt", read(new File(dir, "c.txt")));
        assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void spaceAndSizeRules() {
        // registerStats takes the path, total, free and available blocks; the expected sizes use
        // 4096-byte blocks, so 40000 × 4096 total and 30000 × 4096 = 122880000 available.
        int blocks = 30000; // 122880000 bytes: 100MB needed plus up to 17 MB of download
        ShadowStatFs.registerStats(activity.getFilesDir(), 40000, blocks, blocks);
        assertArrayEquals(new long[] {40000L * 4096, blocks * 4096L}, DataUtils.getNagetiveSize());
        // No extra need fits; 20 × 1024 × 1024 = 20971520 more bytes does not.
        assertTrue(DataUtils.isStorageNagetiveSpaceEnough(0));
        assertFalse(DataUtils.isStorageNagetiveSpaceEnough(20 * 1024 * 1024));
        // isStorageSpaceEnough looks at external storage: false until it is mounted and has stats;
        // 5 GiB is too much even then.
        assertFalse(DataUtils.isStorageSpaceEnough(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 40000, blocks, blocks);
        assertTrue(DataUtils.isStorageSpaceEnough(0));
        assertFalse(DataUtils.isStorageSpaceEnough(20 * 1024 * 1024));
        assertFalse(DataUtils.isStorageSpaceEnough(5L << 30));

        // 900 stays in bytes while 950 becomes 950 / 1024 ≈ 0.93KB; two decimals are the default
        // (1536 gives 1.50KB) and true drops trailing zeros (1.5KB, 50MB).
        assertEquals("0.00B", DataUtils.formatSize(0));
        assertEquals("900B", DataUtils.formatSize(900));
        assertEquals("0.93KB", DataUtils.formatSize(950));
        assertEquals("1.50KB", DataUtils.formatSize(1536));
        assertEquals("1.5KB", DataUtils.formatSize(1536, true));
        assertEquals("50MB", DataUtils.formatSize(50L << 20, true));
        assertEquals("212MB", DataUtils.formatSize(DataUtils.RESOURCE_UNZIPPED_SIZE));
        assertEquals("5.00GB", DataUtils.formatSize(5L << 30));
        assertEquals("2.00TB", DataUtils.formatSize(2L << 40));
    }
}
