/*
 * Tests photo formats beyond 8-bit JPEG: purple fringe removal, 16-bit TIFF and PNG input, and DNG
 * input and output. Each test renders a dual-fisheye photo of Fisheye.GRADIENT, H high and 2H wide
 * with zero calibration. Before each test an all-zero calib_param.txt is written, so shared runs
 * have parameters to load. Results are checked by pixel matching against the pattern, by the bit
 * depth of the output, by the XMP width and by reloading the DNG.
 */
package com.lanrefen.thetastitcher;

import com.lanrefen.tools.DePurpleTask;
import com.lanrefen.tools.ThetaTool;

import org.apache.commons.imaging.Imaging;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    static final int H = 128;

    @Before
    public void launchWithCalibration() throws Exception {
        // MainActivity is launched first so that the folder exists before the parameter file is
        // written into it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Files.write(new File(ShareTest.folder(), "calib_param.txt").toPath(), "0 0 0 0 0 0 0 0".getBytes());
    }

    /** The image as 16-bit RGB, each 8-bit value v stored as 257 v, written as format. */
    private static File write16(BufferedImage img, String name, String format) throws Exception {
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, img.getWidth(), img.getHeight(), 3, null);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                // Multiplying by 257 maps 0..255 onto the full 16-bit range: 255 becomes 65535 and
                // 128 becomes 32896.
                raster.setPixel(x, y, new int[]{257 * ((c >> 16) & 255), 257 * ((c >> 8) & 255), 257 * (c & 255)});
            }
        }
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        File file = new File(Files.createTempDirectory("photos").toFile(), name);
        // ImageIO.write returns false when no writer takes the image, so the assertion checks that
        // the 16-bit image was actually written.
        assertTrue(ImageIO.write(new BufferedImage(cm, raster, false, null), format, file));
        return file;
    }

    @Test
    public void dePurplePullsTheFringeBesideAClippedAreaTowardGrey() throws Exception {
        BufferedImage img = Fisheye.render(H, new double[8], Fisheye.GRADIENT);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(200, 100, 220)); // a purple fringe around a clipped disc at lens 0's centre
        // The purple disc has radius 14 around (64, 64); the white disc of radius 10 drawn over it
        // leaves a purple ring 4 px wide.
        g.fillOval(H / 2 - 14, H / 2 - 14, 28, 28);
        g.fillRect(H / 2 - 4, H / 4 - 4, 8, 8); // and purple away from anything clipped
        g.setColor(Color.WHITE);
        g.fillOval(H / 2 - 10, H / 2 - 10, 20, 20);
        File photo = new File(Files.createTempDirectory("photos").toFile(), "D.PNG");
        ImageIO.write(img, "png", photo);
        File plainOut = Files.createTempFile("plain", ".PNG").toFile(), out = Files.createTempFile("dp", ".PNG").toFile();

        // A separately loaded tool converted without de-purple gives the reference image.
        BufferedImage plain = Pano.convert(ThetaToolTest.load(photo, new double[8]), 3, plainOut);
        ThetaTool tool = ThetaToolTest.load(photo, new double[8]);
        tool.execDePurpleImageInit();
        Pano.parts(tool, 16, DePurpleTask.class, false);
        tool.execDePurplePost();
        BufferedImage fixed = Pano.convert(tool, 3, out);

        // The sample lies 13 px right of (H, H/2), within the 10 to 14 px band of the ring.
        Color before = new Color(plain.getRGB(H + 13, H / 2)), after = new Color(fixed.getRGB(H + 13, H / 2));
        // Purple (200, 100, 220) puts red and blue 100 and 120 above green; after the fix, both
        // gaps must be under 30.
        assertTrue(before + " " + after, before.getRed() - before.getGreen() > 60 && before.getBlue() - before.getGreen() > 60);
        assertTrue(before + " " + after, after.getRed() - after.getGreen() < 30 && after.getBlue() - after.getGreen() < 30);
        int differ = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < 2 * H; x++) {
                if (plain.getRGB(x, y) != fixed.getRGB(x, y)) {
                    differ++;
                    // Every changed pixel must lie within 20 px of (H, H/2), so the purple square,
                    // which has no clipped area beside it, must stay unchanged.
                    assertTrue(x + "," + y, Math.hypot(x - H, y - H / 2) < 20);
                }
            }
        }
        assertTrue(differ > 0);
    }

    @Test
    public void sixteenBitPhotosKeepTheirDepthWhenLossless() throws Exception {
        BufferedImage img = Fisheye.render(H, new double[8], Fisheye.GRADIENT);
        File tiff = write16(img, "T16.TIF", "tiff");
        assertEquals(Arrays.asList("16bit mode is enabled.", "Finished!"),
                Phone.runPressingDone(Phone.share(Phone.shareIntent(Collections.singletonList(tiff)))));
        File jpg = new File(ShareTest.folder(), "PANO_T16.JPG");
        // At least 90% of the sampled pixels must be within 20 levels of the pattern, with no
        // pitch, roll or user rotation.
        assertTrue(Pano.match(ImageIO.read(jpg), Pano.matrix(0, 0, 0), Fisheye.GRADIENT, 20) > 0.9);
        // The XMP must state a full panorama width of 2H = 256.
        assertTrue(Pano.hasXmpWidth(jpg, 2 * H));

        File png = write16(img, "P16.PNG", "png");
        assertEquals(Arrays.asList("16bit mode is enabled.", "Finished!"),
                Phone.runWithSettings(Collections.singletonList(png), "lossless"));
        BufferedImage out = ImageIO.read(new File(ShareTest.folder(), "PANO_P16.PNG"));
        assertEquals(16, out.getColorModel().getComponentSize(0));
        assertTrue(Pano.match(out, Pano.matrix(0, 0, 0), Fisheye.GRADIENT, 12) > 0.9);
    }

    @Test
    public void dngIsStitchedToALinearDng() throws Exception {
        File dng = new File(Files.createTempDirectory("photos").toFile(), "R5.DNG");
        File jpeg = Pano.jpeg(Fisheye.render(H, new double[8], Fisheye.GRADIENT), "R5.JPG", null);
        // The DNG input is made by the app's own DNG writer from a stitched JPEG.
        Pano.convert(ThetaToolTest.load(jpeg, new double[8]), 3, dng); // writeImage's own DNG

        assertEquals(Arrays.asList("RAW mode (experimental) is enabled. Preview color is not correct.", "Finished!"),
                Phone.runPressingDone(Phone.share(Phone.shareIntent(Collections.singletonList(dng)))));
        File pano = new File(ShareTest.folder(), "PANO_R5.DNG");
        assertEquals(2 * H, Imaging.getImageInfo(pano).getWidth());
        // Reloading the stitched output must report a DNG load.
        assertEquals(ThetaTool.LOAD_SUCCESS_DNG, new ThetaTool().loadImage(pano, "R5", true, false, false, false));
    }
}
