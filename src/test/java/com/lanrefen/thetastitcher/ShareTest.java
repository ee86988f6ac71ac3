/*
 * Runs the share flow end to end under Robolectric. Each test renders synthetic fisheye JPEGs
 * through Fisheye and Pano, shares them to IntentActivity through Phone, and drives the mode
 * screen, leveling buttons and settings dialog wherever the activity waits. It then reads back
 * what was written to the ThetaStitcher folder. Results are judged by toast texts, image size,
 * pattern match scores against an expected rotation, kept metadata and the media store insert.
 * launch runs before every test, so each starts with MainActivity set up and an all-zero
 * calibration.
 */
package com.lanrefen.thetastitcher;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanrefen.tools.MiSphereExifReader;
import com.lanrefen.tools.ThetaTool;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Height of the rendered fisheye image; the saved panorama is expected to be 2 * H = 256
     * pixels wide.
     */
    static final int H = 128;

    /**
     * Folder under Robolectric's external storage where the tests look for every saved panorama.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "ThetaStitcher");
    }

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The eight zeros leave the lens uncalibrated, which is why the first test expects the
        // calibration warning toast.
        new ThetaTool().setCalibParam(new double[8]); // native-lib's state lives on in the process: a new one
    }

    @Test
    public void sharedJpegBecomesALeveledPanoramaWithItsMetadata() throws Exception {
        // The description carries pitch 8 and roll 5; the panorama must be leveled by them and
        // must keep the same text as its EXIF ImageDescription.
        File photo = Pano.jpeg(Fisheye.render(H, new double[8], Fisheye.GRADIENT), "R0010001.JPG",
                "THETA_PITCH=8 THETA_ROLL=5");
        IntentActivity activity = Phone.share(Phone.shareIntent(Collections.singletonList(photo)));
        // Toasts are collected in the order shown, so the warning must come before the finish
        // message.
        List<String> toasts = Phone.runPressingDone(activity);

        assertEquals(Arrays.asList("Please calibrate lens from setting, otherwise stitching will fail.", "Finished!"), toasts);
        File pano = new File(folder(), "PANO_R0010001.JPG");
        BufferedImage img = ImageIO.read(pano);
        assertEquals(2 * H, img.getWidth());
        // The gradient must appear as seen through the pitch 8, roll 5 matrix, which shows the
        // EXIF tilt was applied to the saved image.
        assertTrue(Pano.match(img, Pano.matrix(8, 5, 0), Fisheye.GRADIENT, 20) > 0.9);
        assertTrue(Pano.hasXmpWidth(pano, 2 * H));
        JpegImageMetadata meta = (JpegImageMetadata) Imaging.getMetadata(pano);
        assertEquals("THETA_PITCH=8 THETA_ROLL=5",
                meta.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION).getStringValue());
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Only the first insert is checked; it must register the panorama's own path and the JPEG
        // MIME type.
        ContentValues registered = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(pano.getPath(), registered.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/jpeg", registered.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** Photos named S1.JPG, S2.JPG, ... with EXIF pitches 0, 6, 12, ... */
    private static List<File> photos(int n) throws Exception {
        List<File> files = new java.util.ArrayList<>();
        // One 64-pixel rendering is shared by all photos, so they differ only in the tilt written
        // to their EXIF.
        BufferedImage img = Fisheye.render(64, new double[8], Fisheye.GRADIENT);
        for (int i = 0; i < n; i++) files.add(Pano.jpeg(img, "S" + (i + 1) + ".JPG", "THETA_PITCH=" + 6 * i + " THETA_ROLL=0"));
        return files;
    }

    private static double match(String name, float[] m) throws Exception {
        return match(name, m, Fisheye.GRADIENT);
    }

    private static double match(String name, float[] m, Fisheye.Pattern pattern) throws Exception {
        // Reads a saved panorama by name from the output folder and scores it against the pattern
        // under matrix m.
        return Pano.match(ImageIO.read(new File(folder(), name)), m, pattern, 24);
    }

    /** Shares the photos, picks the mode, then where it waits presses up (held) once and Done; returns the Dones. */
    private static int runMode(List<File> photos, int radio, java.util.Set<String> progress) throws Exception {
        IntentActivity activity = Phone.share(Phone.shareIntent(photos));
        activity.findViewById(R.id.btn_mode).performClick(); // no mode checked: stays
        activity.findViewById(radio).performClick();
        activity.findViewById(R.id.btn_mode).performClick();
        int[] presses = {0};
        Phone.run(activity, a -> {
            android.widget.TextView text = a.findViewById(R.id.textProgress);
            // A leading percentage such as "42% " is stripped, so the set keeps counters like
            // "2/3" that repeat across updates only once.
            if (text != null) progress.add(text.getText().toString().replaceAll("^\\d+% ?", ""));
            if (!Phone.waits(a)) return false;
            // presses counts every wait handled: the first gets a long click on up, each later one
            // gets Done.
            if (presses[0]++ == 0) return a.findViewById(R.id.btn_up).performLongClick();
            return a.findViewById(R.id.btn_done).performClick();
        }, t -> { });
        // Subtracting the single up press leaves the number of Dones, e.g. 2 waits give 1; with no
        // wait at all, max keeps the result at 0, not -1.
        return Math.max(0, presses[0] - 1);
    }

    @Test
    public void manualModeLevelsTheFirstPhotoAndTheRestFollowIt() throws Exception {
        java.util.Set<String> progress = new java.util.TreeSet<>();
        // Three photos but only one Done: the screen waits only for the first, while progress must
        // still pass through each of the three.
        assertEquals(1, runMode(photos(3), R.id.radio_e, progress));
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("1/3", "2/3", "3/3")));
        // Every panorama must show only the held up press (rotation 10); the EXIF pitches 0, 6 and
        // 12 are not applied in this mode.
        for (int i = 1; i <= 3; i++) assertTrue(match("PANO_S" + i + ".JPG", Pano.matrix(0, 0, 10)) > 0.85);
    }

    @Test
    public void autoModesLevelEachPhotoByItsTiltOrByNone() throws Exception {
        List<File> photos = photos(2);
        // With radio_b nothing waits, and the second photo is leveled by its own EXIF pitch of 6.
        assertEquals(0, runMode(photos, R.id.radio_b, new java.util.HashSet<>()));
        assertTrue(match("PANO_S2.JPG", Pano.matrix(6, 0, 0)) > 0.85);

        photos = photos(2);
        // With radio_s nothing waits either, and the panorama keeps the identity orientation
        // despite the pitch of 6.
        assertEquals(0, runMode(photos, R.id.radio_s, new java.util.HashSet<>()));
        assertTrue(match("PANO_S2.JPG", Pano.matrix(0, 0, 0)) > 0.85);

        // With AUTO_STITCH the mode screen is never shown and the activity must never wait, yet
        // the panorama is still saved.
        Intent intent = Phone.shareIntent(photos(2)).putExtra("AUTO_STITCH", true);
        IntentActivity activity = Phone.share(intent);
        assertEquals(null, activity.findViewById(R.id.btn_mode));
        Phone.run(activity, a -> { assertTrue(!Phone.waits(a)); return false; }, t -> { });
        assertTrue(new File(folder(), "PANO_S2.JPG").exists());
    }

    @Test
    public void mergeModeMakesOnePanoramaOfTheMean() throws Exception {
        BufferedImage img = Fisheye.render(64, new double[8], Fisheye.GRADIENT);
        // XOR with 0xFFFFFF inverts each channel, so each pixel pair averages to mid grey, e.g.
        // 0x20 and 0xDF give about 0x80.
        BufferedImage inverse = Fisheye.render(64, new double[8], d -> 0xFFFFFF ^ Fisheye.GRADIENT.rgb(d));
        List<File> photos = Arrays.asList(Pano.jpeg(img, "M1.JPG", null), Pano.jpeg(inverse, "M2.JPG", null));
        assertEquals(1, runMode(photos, R.id.radio_f, new java.util.HashSet<>()));
        // Merging writes exactly one file, named after the last photo.
        assertEquals("[PANO_M2.JPG]", Arrays.toString(folder().list()));
        // The merged panorama is compared against a flat 0x808080 pattern.
        assertTrue(match("PANO_M2.JPG", Pano.matrix(0, 0, 0), d -> 0x808080) > 0.9);
    }

    @Test
    public void settingsAreShownKeptAndReadBackByTheNextShare() throws Exception {
        List<File> photo = Collections.singletonList(Pano.jpeg(Fisheye.render(64, new double[8], Fisheye.GRADIENT), "Q.JPG", null));
        IntentActivity activity = Phone.share(Phone.shareIntent(photo));
        List<String> toasts = new java.util.ArrayList<>();
        Phone.run(activity, a -> {
            if (!Phone.waits(a)) return false;
            AlertDialog dialog = Phone.settings(a, "");
            // Defaults: quality 95 with its slider disabled, TIFF output off and stitching
            // distance auto.
            assertEquals("95", ((TextView) dialog.findViewById(R.id.text_jpgq)).getText().toString());
            assertFalse(dialog.findViewById(R.id.seek_jpgq).isEnabled());
            assertFalse(((Switch) dialog.findViewById(R.id.sw_tiff)).isChecked());
            assertEquals("auto", ((TextView) dialog.findViewById(R.id.text_stitch)).getText().toString());
            dialog.dismiss();
            // Turns on depurple and lossless and sets the stitching distance to 0, which the next
            // share must read back.
            Phone.settings(a, "depurple,lossless,stitch=0").dismiss();
            return a.findViewById(R.id.btn_done).performClick();
        }, toasts::add);
        // The first toast is skipped; the stitch setting that is not auto adds a warning before
        // the finish message.
        assertEquals(Arrays.asList("warning: stitching distance is not auto", "Finished!"), toasts.subList(1, 3));
        // With lossless on, the output is saved as PNG in place of JPG.
        assertTrue(new File(folder(), "PANO_Q.PNG").exists());

        IntentActivity next = Phone.share(Phone.shareIntent(photo));
        Phone.run(next, a -> {
            if (!Phone.waits(a)) return false;
            AlertDialog dialog = Phone.settings(a, "");
            assertTrue(((Switch) dialog.findViewById(R.id.sw_depurple)).isChecked());
            assertTrue(((Switch) dialog.findViewById(R.id.sw_tiff)).isChecked());
            assertEquals(0, ((SeekBar) dialog.findViewById(R.id.seek_stitch)).getProgress());
            // A stitch distance of 0 is shown as "1-2m".
            assertEquals("1-2m", ((TextView) dialog.findViewById(R.id.text_stitch)).getText().toString());
            // Finishing and returning true ends the run without pressing Done.
            a.finish();
            return true;
        }, t -> { });
    }

    @Test
    public void storagePermissionGatesTheFlowAndHelpOpensTheGuide() throws Exception {
        Intent intent = Phone.shareIntent(photos(1));
        IntentActivity refused = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
        // A denial under request code 1000 must show a toast and finish the activity.
        refused.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot proceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        IntentActivity granted = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
        // The help button does not exist until the storage permission is granted.
        assertEquals(null, granted.findViewById(R.id.btn_help));
        granted.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        granted.findViewById(R.id.btn_help).performClick();
        // Pressing help must start an ACTION_VIEW intent for the guide.
        Intent help = shadowOf(granted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://stitcher-help.example/guide", help.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void everyLevelingButtonLiesWithinAPhoneInPortrait() throws Exception {
        Phone.run(Phone.share(Phone.shareIntent(photos(1))), a -> {
            if (!Phone.waits(a)) return false;
            View screen = a.getWindow().getDecorView();
            for (int id : new int[]{R.id.btn_up, R.id.btn_dn, R.id.btn_l, R.id.btn_r, R.id.btn_cw, R.id.btn_cc,
                    R.id.btn_rot, R.id.btn_done, R.id.btn_setting, R.id.btn_help}) {
                ImageButton button = a.findViewById(id);
                int[] at = new int[2];
                button.getLocationOnScreen(at);
                // Smallest width that shows the whole drawable: its own width plus the left and
                // right padding.
                int whole = button.getDrawable().getIntrinsicWidth() + button.getPaddingLeft() + button.getPaddingRight();
                // Each button must be at least that wide, start at or right of the left edge, and
                // end within the decor view's width and height; the message names the failing
                // button.
                assertTrue(a.getResources().getResourceEntryName(id), button.getWidth() >= whole && at[0] >= 0
                        && at[0] + button.getWidth() <= screen.getWidth() && at[1] + button.getHeight() <= screen.getHeight());
            }
            a.finish();
            return true;
        }, t -> { });
    }

    @Test
    public void unreadablePhotoEndsTheActivity() throws Exception {
        File junk = new File(java.nio.file.Files.createTempDirectory("photos").toFile(), "J.JPG");
        // Three bytes that are not an image must end the flow with the unsupported toast.
        java.nio.file.Files.write(junk.toPath(), new byte[]{1, 2, 3});
        assertEquals(Collections.singletonList("This image is not supported"),
                Phone.runPressingDone(Phone.share(Phone.shareIntent(Collections.singletonList(junk)))));
        assertTrue(junk.delete()); // a shared photo that is gone before it loads
        assertEquals(Collections.singletonList("This image is not supported"),
                Phone.runPressingDone(Phone.share(Phone.shareIntent(Collections.singletonList(junk)))));
    }

    @Test
    public void miSphereReaderGivesPitchAndRollOfTheStoredRotation() throws Exception {
        double a = Math.toRadians(10), b = Math.toRadians(-20); // R = Ry(b) Rx(a), row-major
        // The matrix is built from a = 10 and b = -20 degrees, so the reader is expected to return
        // pitch 10 and roll -20.
        double[] r = {Math.cos(b), Math.sin(b) * Math.sin(a), Math.sin(b) * Math.cos(a), 0, Math.cos(a), -Math.sin(a),
                -Math.sin(b), Math.cos(b) * Math.sin(a), Math.cos(b) * Math.cos(a)};
        // A 200-byte little-endian buffer stands for the whole file; every byte not written stays
        // zero.
        java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(200).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        file.position(20);
        // The entry is placed at offset 20, and the value 88 is what leads the reader to the
        // floats at 100.
        file.put(new byte[]{(byte) 0x86, (byte) 0x92, 7, 0, 0x24, 0, 0, 0}).putInt(88); // rotation at 88 + 12
        file.position(100);
        // The nine matrix entries are written row by row as 4-byte floats.
        for (double v : r) file.putFloat((float) v);
        File f = File.createTempFile("misphere", ".jpg");
        java.nio.file.Files.write(f.toPath(), file.array());
        float[] pitchRoll = new float[2];
        new MiSphereExifReader().ParserFromPath(f.getPath(), pitchRoll, false);
        // Pitch lands in index 0 and roll in index 1, each within 0.001 degrees.
        assertEquals(10, pitchRoll[0], 1e-3);
        assertEquals(-20, pitchRoll[1], 1e-3);
    }
}
