/*
 * Checks what happens to the finished picture: saving from the win dialog with and without the
 * write permission, and the error when the folder can't be made. It also checks sharing a PNG
 * through the app's file provider, from both the dialog and the puzzle screen. Each test first
 * wins a nine-piece game of level 3 and keeps its win dialog; native graphics give the bitmaps
 * real pixels.
 */
package com.dalrelio.puzzleunicorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {

    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PuzzleActivity puzzle;
    private Dialog winDialog;
    private File folder;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        puzzle = AppTestSupport.newGame(AppTestSupport.startMain().get(), 3).get();
        AppTestSupport.win(puzzle);
        winDialog = ShadowDialog.getLatestDialog();
        // Expected to be the folder that getNewFile makes from the saveFolderName string.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                puzzle.getString(R.string.saveFolderName));
    }

    private void save() {
        winDialog.findViewById(R.id.saveButton).performClick();
        AppTestSupport.idle();
    }

    private boolean snackbar(int message) {
        return AppTestSupport.showsText(puzzle.getWindow().getDecorView(), puzzle.getString(message));
    }

    @Test
    public void grantedSaveWritesANewJpegEachTime() {
        shadowOf(puzzle.getApplication()).grantPermissions(WRITE);
        // The permission is granted up front, so each save writes at once.
        save();
        save();
        File[] saved = folder.listFiles();
        // Two saves give two files, as getNewFile takes the next free number each time.
        assertEquals(2, saved.length);
        for (File file : saved) {
            assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        }
        // Snackbars are matched by their shown text anywhere in the window.
        assertTrue(snackbar(R.string.save_image_snackbar));
    }

    @Test
    public void saveAsksForThePermissionAndHonoursTheAnswer() {
        save();
        // Without a grant, saving only asks, with code 456, and writes nothing.
        assertEquals(456, shadowOf(puzzle).getLastRequestedPermission().requestCode);
        assertFalse(folder.exists());

        // A denial leaves the folder unmade and shows the permission message.
        puzzle.onRequestPermissionsResult(456, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();
        assertFalse(folder.exists());
        assertTrue(snackbar(R.string.permission_message));

        puzzle.onRequestPermissionsResult(456, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant sent to the same code saves without another tap.
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void aFolderThatCannotBeMadeGivesTheSaveError() throws Exception {
        shadowOf(puzzle.getApplication()).grantPermissions(WRITE);
        folder.getParentFile().mkdirs();
        // A plain file under the folder's name makes mkdirs fail, so getNewFile returns null.
        assertTrue(folder.createNewFile());
        save();
        assertTrue(snackbar(R.string.save_image_error));
    }

    private void assertSharesThePicture() throws Exception {
        Intent chooser = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(puzzle.getString(R.string.share_body) + " " + puzzle.getString(R.string.market_url_details_prefix)
                + puzzle.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // The picture is served by the app's file provider, not as a file path.
        assertEquals("com.dalrelio.puzzleunicorn.fileprovider", picture.getAuthority());
        try (InputStream in = puzzle.getContentResolver().openInputStream(picture)) {
            byte[] signature = new byte[4];
            assertEquals(4, in.read(signature));
            // The first four bytes must be the PNG signature.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
        }
    }

    @Test
    public void theDialogAndTheShareButtonShareThePicture() throws Exception {
        winDialog.findViewById(R.id.shareButton).performClick();
        assertSharesThePicture();
        // The puzzle screen's own share button must build the same chooser.
        puzzle.findViewById(R.id.buttonShare).performClick();
        assertSharesThePicture();
    }
}
