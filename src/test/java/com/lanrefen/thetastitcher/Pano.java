package com.lanrefen.thetastitcher;

import android.opengl.Matrix;

import com.lanrefen.tools.DePurpleTask;
import com.lanrefen.tools.FishConvTask;
import com.lanrefen.tools.TaskQueue;
import com.lanrefen.tools.ThetaConvTask;
import com.lanrefen.tools.ThetaTool;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/** Test helper: photos to share, ThetaTool driven as IntentActivity drives it, and pixel checks. */
final class Pano {

    private Pano() {
    }

    /** A JPEG photo file named name, with the given EXIF ImageDescription (null: no EXIF). */
    static File jpeg(BufferedImage img, String name, String description) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("photos").toFile();
        File plain = new File(dir, "plain.jpg"), file = new File(dir, name);
        ImageIO.write(img, "jpg", plain);
        if (description == null) return plain.renameTo(file) ? file : null;
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, description);
        try (OutputStream os = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, exif);
        }
        return file;
    }

    /** ThetaTool's matrix for an EXIF pitch and roll and a user rotation (ThetaTool.setUserMatrix). */
    static float[] matrix(float pitch, float roll, float userPitch) {
        float[] ui = new float[16], pose = new float[16], m = new float[16];
        Matrix.setRotateM(ui, 0, userPitch - 90, 1, 0, 0);
        Matrix.setRotateM(pose, 0, pitch, 1, 0, 0);
        Matrix.rotateM(pose, 0, -roll, 0, 1, 0);
        Matrix.multiplyMM(m, 0, ui, 0, pose, 0);
        return m;
    }

    /** Camera direction of panorama pixel (col, row) of a w x h panorama under matrix m: c = m * d. */
    static double[] cameraDirection(float[] m, int col, int row, int w, int h) {
        double lon = 2 * Math.PI * (col + 0.5) / w - Math.PI, lat = Math.PI / 2 - Math.PI * (row + 0.5) / h;
        double[] d = {-Math.cos(lat) * Math.sin(lon), Math.sin(lat), Math.cos(lat) * Math.cos(lon)};
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) c[i] += m[4 * j + i] * d[j];
        return c;
    }

    /**
     * The share of the panorama's pixels (every 2nd in each direction, whose camera direction passes
     * where) whose colour lies within tol of the pattern at their camera direction.
     */
    static double match(IntBinaryOperator pixel, int w, int h, float[] m, Fisheye.Pattern pattern, int tol,
                        java.util.function.Predicate<double[]> where) {
        int good = 0, all = 0;
        for (int row = 1; row < h; row += 2) {
            for (int col = 1; col < w; col += 2) {
                double[] c = cameraDirection(m, col, row, w, h);
                if (!where.test(c)) continue;
                int a = pixel.applyAsInt(col, row), b = pattern.rgb(c);
                boolean ok = true;
                for (int s = 0; s < 24; s += 8) ok &= Math.abs(((a >> s) & 255) - ((b >> s) & 255)) <= tol;
                if (ok) good++;
                all++;
            }
        }
        return good / (double) all;
    }

    static double match(BufferedImage img, float[] m, Fisheye.Pattern pattern, int tol) {
        return match(img::getRGB, img.getWidth(), img.getHeight(), m, pattern, tol, c -> true);
    }

    /** Runs n parts (FishConvTask, ThetaConvTask or DePurpleTask) on TaskQueue and waits, as IntentActivity does. */
    static void parts(ThetaTool tool, int n, Class<? extends Runnable> kind, boolean preview) throws InterruptedException {
        TaskQueue.deleteInstance();
        for (int i = 0; i < n; i++) {
            if (kind == FishConvTask.class) {
                FishConvTask t = new FishConvTask();
                t.setParam(tool, i, n, preview);
                TaskQueue.getInstance().addTask(t);
            } else if (kind == ThetaConvTask.class) {
                ThetaConvTask t = new ThetaConvTask();
                t.setParam(tool, i, n, preview);
                TaskQueue.getInstance().addTask(t);
            } else {
                DePurpleTask t = new DePurpleTask();
                t.setParam(tool, i, n);
                TaskQueue.getInstance().addTask(t);
            }
        }
        while (TaskQueue.getCompletedTasks() != n) Thread.sleep(5);
        TaskQueue.deleteInstance();
    }

    /** ConvertFullTask's stages for a loaded photo at a stitch level, saved to out; returns what was saved. */
    static BufferedImage convert(ThetaTool tool, int stitchLevel, File out) throws Exception {
        tool.setAdaptiveLevel(stitchLevel);
        parts(tool, 43, FishConvTask.class, false);
        tool.execAlignImage();
        tool.execAlignImageFine();
        parts(tool, 20, ThetaConvTask.class, false);
        tool.saveConvertedImage(out.getPath(), 95);
        return out.getName().endsWith(".DNG") ? null : ImageIO.read(out);
    }

    static boolean hasXmpWidth(File file, int w) throws Exception {
        String xmp = Imaging.getXmpXml(file);
        return xmp != null && xmp.contains("GPano:FullPanoWidthPixels=\"" + w + "\"");
    }
}
