package com.lanrefen.thetastitcher;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    static final int H = 128;

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "ThetaStitcher");
    }

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        new ThetaTool().setCalibParam(new double[8]); // native-lib's state lives on in the process: a new one
    }

    @Test
    public void sharedJpegBecomesALeveledPanoramaWithItsMetadata() throws Exception {
        File photo = Pano.jpeg(Fisheye.render(H, new double[8], Fisheye.GRADIENT), "R0010001.JPG",
                "THETA_PITCH=8 THETA_ROLL=5");
        IntentActivity activity = Phone.share(Phone.shareIntent(Collections.singletonList(photo)));
        List<String> toasts = Phone.runPressingDone(activity);

        assertEquals(Arrays.asList("Please calibrate lens from setting, otherwise stitching will fail.", "Finished!"), toasts);
        File pano = new File(folder(), "PANO_R0010001.JPG");
        BufferedImage img = ImageIO.read(pano);
        assertEquals(2 * H, img.getWidth());
        assertTrue(Pano.match(img, Pano.matrix(8, 5, 0), Fisheye.GRADIENT, 20) > 0.9);
        assertTrue(Pano.hasXmpWidth(pano, 2 * H));
        JpegImageMetadata meta = (JpegImageMetadata) Imaging.getMetadata(pano);
        assertEquals("THETA_PITCH=8 THETA_ROLL=5",
                meta.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION).getStringValue());
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ContentValues registered = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(pano.getPath(), registered.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/jpeg", registered.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** Photos named S1.JPG, S2.JPG, ... with EXIF pitches 0, 6, 12, ... */
    private static List<File> photos(int n) throws Exception {
        List<File> files = new java.util.ArrayList<>();
        BufferedImage img = Fisheye.render(64, new double[8], Fisheye.GRADIENT);
        for (int i = 0; i < n; i++) files.add(Pano.jpeg(img, "S" + (i + 1) + ".JPG", "THETA_PITCH=" + 6 * i + " THETA_ROLL=0"));
        return files;
    }

    private static double match(String name, float[] m) throws Exception {
        return Pano.match(ImageIO.read(new File(folder(), name)), m, Fisheye.GRADIENT, 24);
    }

    /** Shares the photos, picks the mode, then presses Done (after the up button, held) where it waits. */
    private static int runMode(List<File> photos, int radio, java.util.Set<String> progress) throws Exception {
        IntentActivity activity = Phone.share(Phone.shareIntent(photos));
        activity.findViewById(R.id.btn_mode).performClick(); // no mode checked: stays
        activity.findViewById(radio).performClick();
        activity.findViewById(R.id.btn_mode).performClick();
        int[] waits = {0};
        Phone.run(activity, a -> {
            android.widget.TextView text = a.findViewById(R.id.textProgress);
            if (text != null) progress.add(text.getText().toString().replaceAll("^\\d+% ?", ""));
            if (!Phone.waits(a)) return false;
            if (waits[0]++ == 0) return a.findViewById(R.id.btn_up).performLongClick();
            return a.findViewById(R.id.btn_done).performClick();
        }, t -> { });
        return waits[0] / 2;
    }

    @Test
    public void manualModeLevelsTheFirstPhotoAndTheRestFollowIt() throws Exception {
        java.util.Set<String> progress = new java.util.TreeSet<>();
        assertEquals(1, runMode(photos(3), R.id.radio_e, progress));
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("1/3", "2/3", "3/3")));
        for (int i = 1; i <= 3; i++) assertTrue(match("PANO_S" + i + ".JPG", Pano.matrix(0, 0, 10)) > 0.85);
    }

    @Test
    public void autoModesLevelEachPhotoByItsTiltOrByNone() throws Exception {
        List<File> photos = photos(2);
        assertEquals(0, runMode(photos, R.id.radio_b, new java.util.HashSet<>()));
        assertTrue(match("PANO_S2.JPG", Pano.matrix(6, 0, 0)) > 0.85);

        photos = photos(2);
        assertEquals(0, runMode(photos, R.id.radio_s, new java.util.HashSet<>()));
        assertTrue(match("PANO_S2.JPG", Pano.matrix(0, 0, 0)) > 0.85);

        Intent intent = Phone.shareIntent(photos(2)).putExtra("AUTO_STITCH", true);
        IntentActivity activity = Phone.share(intent);
        assertEquals(null, activity.findViewById(R.id.btn_mode));
        Phone.run(activity, a -> { assertTrue(!Phone.waits(a)); return false; }, t -> { });
        assertTrue(new File(folder(), "PANO_S2.JPG").exists());
    }

    @Test
    public void mergeModeMakesOnePanorama() throws Exception {
        assertEquals(1, runMode(photos(3), R.id.radio_f, new java.util.HashSet<>()));
        String[] files = folder().list();
        Arrays.sort(files);
        assertEquals("[PANO_S3.JPG]", Arrays.toString(files));
    }
}
