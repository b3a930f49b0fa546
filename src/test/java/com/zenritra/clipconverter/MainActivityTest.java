/*
 * Robolectric tests that drive MainActivity through its buttons, chooser dialog and lifecycle, and
 * check the screen's texts, enabled states and the intents it starts. Each test launches the
 * activity through the manifest in setUp. It reaches the native converter by copying a real clip
 * into the emulated external storage with ConverterBackendNativeTest.copyClip. Conversions run on
 * a worker thread while a poller on the main looper updates the progress text, so the conversion
 * tests interleave real sleeps with main looper idling until the expected final text appears.
 */
package com.zenritra.clipconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tmn.mp3converter.ConverterBackendNativeTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both permissions are granted together in chooseClip and the chooser test, and the refusal
     * test expects them requested in this order.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File storage;

    @Before
    public void setUp() {
        // The chooser opens at this folder, so the test files are created here and the chooser
        // title must equal its path.
        storage = Environment.getExternalStorageDirectory();
        // Makes sure the folder exists so the tests can create files and copy the clip into it.
        storage.mkdirs();
        // Starts the activity the way the launcher does, through the manifest's MAIN/LAUNCHER entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenritra.clipconverter");
        // setup() runs create, start and resume, so buttons and views can be queried right away.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Grants the permissions first so that Select opens the chooser straight away instead of
     * asking. It then picks the clip by its name rather than by a fixed index.
     */
    private void chooseClip() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        ConverterBackendNativeTest.copyClip(storage);
        button(R.id.selectbtn).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("clip.mp4"));
    }

    /** Lets the worker run while the main looper runs the poller, until the text is the given one. */
    private void idleUntilText(String expected) throws Exception {
        // At most 200 rounds: about 4 s of real time for the worker and 20 s of main looper time
        // for the poller before the assertion reports the last text.
        for (int i = 0; i < 200 && !text(R.id.pbTv).equals(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(expected, text(R.id.pbTv));
    }

    @Test
    public void startShowsTheScreenWithOnlySelectEnabled() {
        assertTrue(button(R.id.selectbtn).isEnabled());
        assertFalse(button(R.id.convbtn).isEnabled());
        assertFalse(button(R.id.play).isEnabled());
        assertFalse(button(R.id.share).isEnabled());
        assertFalse(button(R.id.abort).isEnabled());
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progconv);
        assertEquals(100, bar.getMax());
        assertEquals(0, bar.getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // loadBanner and loadInterstitial ran without the error toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void selectAsksForStoragePermissionsAndARefusalShowsAToast() {
        // No permissions are granted in this test, so Select asks for them instead of opening the
        // chooser.
        button(R.id.selectbtn).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ, WRITE}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One denied permission out of two is enough for the refusal toast, and no chooser opens.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_permission_given), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chooserListsFoldersAndVideosBrowsesAndFillsThePaths() throws Exception {
        new File(storage, "Movies").mkdir();
        new File(storage, "notes.txt").createNewFile();
        new File(storage, ".hidden.mp4").createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        File video = ConverterBackendNativeTest.copyClip(storage);

        button(R.id.selectbtn).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(storage.getPath(), chooser.getTitle().toString());
        // notes.txt and .hidden.mp4 are left out of the list. Entries are sorted as File paths, so
        // "Movies" comes before "clip.mp4" because upper-case letters sort first.
        assertEquals(Arrays.asList("..", "Movies", "clip.mp4"), Arrays.asList(chooser.getItems()));

        // Index 1 is "Movies" because index 0 is always the parent entry.
        chooser.clickOnItem(1);
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new File(storage, "Movies").getPath(), chooser.getTitle().toString());
        // The empty folder still lists "..", so the user can always go back up.
        assertEquals(Arrays.asList(".."), Arrays.asList(chooser.getItems()));
        chooser.clickOnItem(0);
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(storage.getPath(), chooser.getTitle().toString());

        // Index 2 is clip.mp4 in the root folder: the parent entry, then "Movies", then the clip.
        chooser.clickOnItem(2);
        assertEquals(video.getAbsolutePath(), text(R.id.sel));
        // The target path is the video's path with its extension changed to .mp3, in the same
        // folder.
        assertEquals(new File(storage, "clip.mp3").getAbsolutePath(), text(R.id.tar));
        assertTrue(button(R.id.convbtn).isEnabled());
        // No .mp3 beside the video yet: Play and Share stay disabled.
        assertFalse(button(R.id.play).isEnabled());
        assertFalse(button(R.id.share).isEnabled());

        // Creating the mp3 and selecting again shows that Play and Share depend on whether the
        // file exists at the moment of selection.
        new File(storage, "clip.mp3").createNewFile();
        button(R.id.selectbtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(button(R.id.play).isEnabled());
        assertTrue(button(R.id.share).isEnabled());
    }

    @Test
    public void convertWritesTheMp3AndEndsCompleted() throws Exception {
        chooseClip();
        button(R.id.convbtn).performClick();
        // The started text is set synchronously on the click, before any idling, and Select stays
        // disabled while Abort is enabled until the end.
        assertEquals(activity.getString(R.string.progress_started), text(R.id.pbTv));
        assertFalse(button(R.id.selectbtn).isEnabled());
        assertTrue(button(R.id.abort).isEnabled());

        idleUntilText(activity.getString(R.string.progress_completed));
        // This matches the backend test's lower bound for the two-second clip, so a real mp3 was
        // written.
        assertTrue(new File(storage, "clip.mp3").length() > 30000);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progconv)).getProgress());
        assertTrue(button(R.id.play).isEnabled());
        assertTrue(button(R.id.share).isEnabled());
        assertTrue(button(R.id.selectbtn).isEnabled());
        assertFalse(button(R.id.abort).isEnabled());
    }

    @Test
    public void convertOfABrokenVideoEndsFailedWithoutPlayOrShare() throws Exception {
        chooseClip();
        // The clip is overwritten after it was selected, so the conversion reads the broken bytes
        // from the chosen path.
        try (FileOutputStream out = new FileOutputStream(new File(storage, "clip.mp4"))) {
            out.write("not a video".getBytes());
        }
        button(R.id.convbtn).performClick();

        idleUntilText(activity.getString(R.string.progress_failed));
        assertFalse(button(R.id.play).isEnabled());
        assertFalse(button(R.id.share).isEnabled());
        assertTrue(button(R.id.selectbtn).isEnabled());
        assertFalse(button(R.id.abort).isEnabled());
    }

    @Test
    public void returningAfterLeavingDuringAConversionShowsItsEnd() throws Exception {
        chooseClip();
        button(R.id.convbtn).performClick();
        // The user leaves and the conversion ends before onStop, which removes the poller.
        controller.pause();
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progconv);
        // Waits in real time only, without idling the main looper, for up to about 4 s until the
        // bar reaches 100.
        for (int i = 0; i < 200 && bar.getProgress() < 100; i++) {
            Thread.sleep(20);
        }
        // Extra time so the conversion has surely ended before the activity is stopped.
        Thread.sleep(300);
        // Stopping removes the poller. Coming back through restart, start and resume must show the
        // final state anyway, which idleUntilText then checks.
        controller.stop().restart().start().resume();

        idleUntilText(activity.getString(R.string.progress_completed));
        assertTrue(button(R.id.selectbtn).isEnabled());
        assertFalse(button(R.id.abort).isEnabled());
    }

    @Test
    public void abortStopsTheConversionAndRestartsTheScreen() throws Exception {
        chooseClip();
        button(R.id.convbtn).performClick();
        // Abort is clicked right after Convert, while the worker is still running.
        button(R.id.abort).performClick();

        assertEquals(activity.getString(R.string.progress_aborted), text(R.id.pbTv));
        // The abort finishes this activity and starts a fresh MainActivity in its place.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The poller was removed, so the text stays on aborted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.progress_aborted), text(R.id.pbTv));
    }

    @Test
    public void playAndShareHandTheMp3ToOtherApps() throws Exception {
        // The mp3 exists before the selection, so Play and Share are enabled without converting.
        new File(storage, "clip.mp3").createNewFile();
        chooseClip();
        String mp3 = new File(storage, "clip.mp3").getAbsolutePath();

        button(R.id.play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(mp3)), play.getData());
        assertEquals("audio/*", play.getType());

        button(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_mp3_file), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Share wraps an ACTION_SEND intent in a chooser, which carries it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(new File(mp3)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backFinishesTheActivity() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getAudioFileReplacesTheLastExtension() {
        // The folder name contains a dot, so only the extension after the last dot is replaced.
        assertEquals("/sdcard/a.b/clip.mp3", MainActivity.getAudioFile("/sdcard/a.b/clip.mp4"));
    }
}
