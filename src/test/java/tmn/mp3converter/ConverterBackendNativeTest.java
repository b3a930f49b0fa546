/*
 * Tests the native converter directly: a full conversion checks the output size, the first frame
 * header and the reported progress. Other cases check that setting the abort flag from the
 * progress callback stops the run after one report, and that a missing input or an unwritable
 * output makes convert return nonzero. copyClip is shared with MainActivityTest to place the
 * bundled clip in a folder.
 */
package tmn.mp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric like MainActivityTest, so both load the native libraries in one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterBackendNativeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Copies the two-second test clip (a 440 Hz tone with a video track) into the given folder. */
    public static File copyClip(File dir) throws Exception {
        File clip = new File(dir, "clip.mp4");
        // The clip is read from the test resources. Files.copy without options throws if clip.mp4
        // already exists in the folder.
        try (InputStream in = ConverterBackendNativeTest.class.getResourceAsStream("/clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        return clip;
    }

    @Test
    public void convertWritesConstantBitRateMp3AndReportsProgressUpToOne() throws Exception {
        File video = copyClip(folder.getRoot());
        File mp3 = new File(folder.getRoot(), "clip.mp3");
        final List<Float> progress = new ArrayList<>();
        ConverterBackendNative backend = new ConverterBackendNative();
        backend.setProgressHandler(new ConverterBackendNative.progresshandler() {
            @Override
            public void updateprogress(float fraction) {
                progress.add(fraction);
            }
        });

        // A return of 0 means success. The last argument is the bit rate in kbit/s.
        assertEquals(0, backend.convert(video.getPath(), mp3.getPath(), 128));

        // 2 s at 128 kbit/s is 32000 bytes, plus LAME's padding and delay frames.
        long size = mp3.length();
        assertTrue("size " + size, size > 30000 && size < 40000);
        byte[] head = Files.readAllBytes(mp3.toPath());
        // The first frame's header: sync bits, then bit rate index 9 (128 kbit/s, MPEG-1 Layer III).
        assertEquals(0xFF, head[0] & 0xFF);
        // The upper four bits of the third header byte hold the bit rate index.
        assertEquals(0x9, (head[2] & 0xF0) >> 4);
        // The middle report lying between 0.3 and 0.7 shows that progress rises evenly over the
        // run rather than jumping.
        float middle = progress.get(progress.size() / 2);
        assertTrue(middle > 0.3f && middle < 0.7f);
        // The final report is exactly 1, since the delta is 0.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void abortFlagSetDuringProgressStopsEarly() throws Exception {
        File video = copyClip(folder.getRoot());
        File mp3 = new File(folder.getRoot(), "clip.mp3");
        final ConverterBackendNative backend = new ConverterBackendNative();
        final List<Float> progress = new ArrayList<>();
        backend.setProgressHandler(new ConverterBackendNative.progresshandler() {
            @Override
            public void updateprogress(float fraction) {
                progress.add(fraction);
                // The flag is set inside the first callback, so exactly one report shows that the
                // backend checks it after reporting.
                backend.setAbort(1);
            }
        });

        assertNotEquals(0, backend.convert(video.getPath(), mp3.getPath(), 128));
        assertEquals(1, progress.size());
        // A full run writes about 32000 bytes, so a short file confirms the run stopped early.
        assertTrue(mp3.length() < 5000);
    }

    @Test
    public void missingInputOrUnwritableOutputFails() throws Exception {
        File video = copyClip(folder.getRoot());
        File mp3 = new File(folder.getRoot(), "none.mp3");
        ConverterBackendNative backend = new ConverterBackendNative();

        // A missing input fails before any output file is created.
        assertNotEquals(0, backend.convert(new File(folder.getRoot(), "none.mp4").getPath(), mp3.getPath(), 128));
        assertFalse(mp3.exists());
        // The output's parent "none.mp3" does not exist as a folder, so the file cannot be opened
        // for writing.
        assertNotEquals(0, backend.convert(video.getPath(), new File(mp3, "x.mp3").getPath(), 128));
    }
}
