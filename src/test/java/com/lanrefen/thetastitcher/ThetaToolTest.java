/*
 * Tests ThetaTool without the activity. load opens a rendered fisheye JPEG and hands it a
 * calibration, and the tests compare either the preview thumbnail or a converted panorama with the
 * pattern that was rendered. The preview must follow the EXIF tilt and the user's rotation. The
 * saved panorama must depend on the calibration parameters. A stitch setting must pick up parallax
 * at the seam between the lenses.
 */
package com.lanrefen.thetastitcher;

import android.graphics.Bitmap;

import com.lanrefen.tools.ThetaTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThetaToolTest {

    /**
     * The panorama is expected to be 2H by H, i.e. 512 by 256.
     */
    static final int H = 256;
    /**
     * Eight calibration values used both to distort the rendering and to load it; eight zeros mean
     * uncalibrated.
     */
    static final double[] CALIB = {90, -60, -70, 50, 0.03, 1.5, -1, 2};

    /** Loads the photo and hands it the calibration, as IntentActivity's LoadImageTask does. */
    static ThetaTool load(File photo, double[] calib) {
        ThetaTool tool = new ThetaTool();
        assertEquals(ThetaTool.LOAD_SUCCESS, tool.loadImage(photo, "p", false, AppSettings.getIsValidDemo(), false, false));
        tool.setCalibParam(calib);
        return tool;
    }

    private static double previewMatch(ThetaTool tool, float[] m) throws InterruptedException {
        Pano.parts(tool, 4, com.lanrefen.tools.FishConvTask.class, true);
        Bitmap b = tool.getThumbnailBitmap();
        // The thumbnail is 1024 wide whatever H is, so it is matched as 1024 by 512.
        assertEquals(1024, b.getWidth());
        return Pano.match(b::getPixel, 1024, 512, m, Fisheye.GRADIENT, 14, c -> true);
    }

    @Test
    public void previewIsLeveledByTheExifTiltAndTurnsWithTheUser() throws Exception {
        File photo = Pano.jpeg(Fisheye.render(H, new double[8], Fisheye.GRADIENT), "R1.JPG",
                "THETA_PITCH=12 THETA_ROLL=-7");
        ThetaTool tool = load(photo, new double[8]);
        assertTrue(previewMatch(tool, Pano.matrix(12, -7, 0)) > 0.95);

        tool.setUserMatrix(0, 10, 0); // the up button, held
        assertTrue(previewMatch(tool, Pano.matrix(12, -7, 10)) > 0.95);
        // The old matrix must now score below 0.6, which shows the preview really turned.
        assertTrue(previewMatch(tool, Pano.matrix(12, -7, 0)) < 0.6);
    }

    @Test
    public void savedPanoramaFollowsTheCalibrationParameters() throws Exception {
        File photo = Pano.jpeg(Fisheye.render(H, CALIB, Fisheye.TEXTURE), "R2.JPG", null);
        File out = Files.createTempFile("pano", ".JPG").toFile();
        float[] m = Pano.matrix(0, 0, 0);

        ThetaTool tool = load(photo, CALIB);
        BufferedImage pano = Pano.convert(tool, 3, out);
        assertEquals(2 * H, pano.getWidth());
        assertEquals(H, pano.getHeight());
        assertEquals(2 * H, tool.getOutputW());
        double calibrated = Pano.match(pano, m, Fisheye.TEXTURE, 16);

        ThetaTool uncalibrated = load(photo, new double[8]);
        double plain = Pano.match(Pano.convert(uncalibrated, 3, out), m, Fisheye.TEXTURE, 16);
        // Calibrated output must score above 0.85 and beat the uncalibrated one by at least 0.3;
        // the message carries both scores.
        assertTrue(calibrated + " " + plain, calibrated > 0.85 && plain < calibrated - 0.3);
    }

    @Test
    public void alignFindsTheParallaxAtTheSeam() throws Exception {
        int shift = 6;
        // lens 1 sees what lies shift rows further from lens 0's axis, as a near scene does
        Fisheye.Pattern parallax = d -> {
            // The angle from the y axis is moved by shift * PI / H, about 0.074 rad (4.2 degrees),
            // while the azimuth a is kept.
            double t = Math.acos(Math.max(-1, Math.min(1, d[1]))) + shift * Math.PI / H, a = Math.atan2(d[2], d[0]);
            return Fisheye.TEXTURE.rgb(new double[]{Math.sin(t) * Math.cos(a), Math.cos(t), Math.sin(t) * Math.sin(a)});
        };
        BufferedImage img = Fisheye.render(H, new double[8], Fisheye.TEXTURE);
        BufferedImage lens1 = Fisheye.render(H, new double[8], parallax);
        // The right half (x from H, width H) is replaced by the shifted rendering, so only the
        // second lens sees the parallax.
        img.setRGB(H, 0, H, H, lens1.getRGB(H, 0, H, H, null, 0, H), 0, H);
        File photo = Pano.jpeg(img, "R3.JPG", null);
        File out = Files.createTempFile("pano", ".JPG").toFile();
        float[] m = Pano.matrix(0, 0, 0);

        BufferedImage auto = Pano.convert(load(photo, new double[8]), 3, out);
        BufferedImage far = Pano.convert(load(photo, new double[8]), 2, out);
        double autoMatch = seamMatch(auto, m), farMatch = seamMatch(far, m);
        // The setting 3 (held in auto) must fit the seam above 0.8 and beat the setting 2 (held in
        // far) by at least 0.3.
        assertTrue(autoMatch + " " + farMatch, autoMatch > 0.8 && farMatch < autoMatch - 0.3);
    }

    /** Match of the pixels within 8 degrees of the seam (camera y near 0). */
    private static double seamMatch(BufferedImage pano, float[] m) {
        // Only pixels with |y| below sin 8 degrees, about 0.139, are scored.
        return Pano.match(pano::getRGB, 2 * H, H, m, Fisheye.TEXTURE, 12, c -> Math.abs(c[1]) < Math.sin(Math.toRadians(8)));
    }
}
