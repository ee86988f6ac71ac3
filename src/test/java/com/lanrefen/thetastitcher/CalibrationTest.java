/*
 * Tests lens calibration along three routes: picking point pairs on CalibActivity, fitting a
 * calib.txt when a shared photo loads in IntentActivity, and passing CalibActivity's result back
 * to ThetaTool. pair() builds the point pairs from TRUE_PARAMS through the Fisheye lens model. A
 * fit passes when CustomFunction scores the fitted parameters below 0.0001 on those pairs while
 * all-zero parameters score above it, so the check cannot pass by chance. Fitted parameters are
 * read back from calib_param.txt in the folder given by ShareTest.folder(). waitFor turns the main
 * looper while the fit runs on other threads.
 */
package com.lanrefen.thetastitcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanrefen.pso.CustomFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /** The lens offsets, gain and angles that the test's point pairs are made with. */
    static final double[] TRUE_PARAMS = {12, -8, -10, 6, 0.02, 0.5, -0.4, 0.3};

    /** A pair {left x, left y, right x, right y} at angle deg around lens 0, seen by both lenses. */
    static double[] pair(double deg, double[] p) {
        // Angles grow from +x toward +y in image coordinates, so 90 degrees points down the photo.
        double t = Math.toRadians(deg);
        // The point lies 1760 px from (1824, 1824), which is half of the 3648 px photo height and
        // so lens 0's uncalibrated centre; at 0 degrees it is (3584, 1824).
        double lx = 1824 + 1760 * Math.cos(t), ly = 1824 + 1760 * Math.sin(t);
        // The point is turned into a direction through lens 0 under p, and Newton steps then find
        // the pixel of lens 1 that looks the same way; 3648 matches the height of the photo that
        // openScreen builds.
        double[] right = Fisheye.pixel(1, Fisheye.direction(0, lx, ly, p, 3648), p, 3648);
        return new double[]{lx, ly, right[0], right[1]};
    }

    /**
     * Lower means the parameters join each pair's two points more closely; the cost comes from
     * CustomFunction.evaluate.
     */
    static double score(double[] params, double[][] pairs) {
        CustomFunction f = new CustomFunction();
        f.setCorrespondences(pairs);
        return f.evaluate(params);
    }

    /**
     * The file must hold exactly eight numbers separated by whitespace: fewer makes Scanner.next
     * throw, and more fails the assertFalse.
     */
    static double[] readParams(File file) throws Exception {
        double[] p = new double[8];
        try (Scanner s = new Scanner(file)) {
            for (int i = 0; i < 8; i++) p[i] = Double.parseDouble(s.next());
            assertFalse(s.hasNext());
        }
        return p;
    }

    /**
     * Each round idles the main looper so that results posted from worker threads run, and it
     * fails after 300 s (300_000 ms).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 300_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Events carry down and event time 0 and no meta state, and go straight to onTouchEvent
     * without any view dispatch.
     */
    private static void touch(View v, int action, double x, double y) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** Drags a zoom target from its box centre (cx, cy) by (dx, dy) canvas pixels, in short strokes. */
    private static void drag(View v, double cx, double cy, double dx, double dy) {
        // Each stroke is a DOWN at the box centre and a MOVE of at most 100 px on each axis, with
        // no UP; dx = 250 becomes strokes of 100, 100 and 50, and the loop stops once both
        // remainders are within 0.001.
        while (Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001) {
            double sx = Math.max(-100, Math.min(100, dx)), sy = Math.max(-100, Math.min(100, dy));
            touch(v, MotionEvent.ACTION_DOWN, cx, cy);
            touch(v, MotionEvent.ACTION_MOVE, cx + sx, cy + sy);
            dx -= sx;
            dy -= sy;
        }
    }

    /** CalibActivity on a full-size photo, past its tutorial, with the surface a host would give it. */
    private static CalibActivity openScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // makes the ThetaStitcher folder
        // A blank JPEG at the full 7296 x 3648 size, so the photo coordinates from pair() (height
        // 3648) fall on it.
        File photo = File.createTempFile("calib", ".JPG");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(7296, 3648, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent intent = new Intent().putExtra("uri", Uri.fromFile(photo));
        CalibActivity activity = Robolectric.buildActivity(CalibActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();

        // The host's part: a surface backed by a 1600 x 800 bitmap, and its creation.
        CalibSurfaceView view = activity.findViewById(R.id.csurfaceView);
        // The test touches at (400, 400) and (1200, 400), the centres of this bitmap's left and
        // right halves.
        Bitmap screen = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        // The proxy answers lockCanvas with a Canvas on the bitmap and returns null for every
        // other call, which is usable only for methods that return an object or void.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        // The holder goes into the private field mholder before surfaceCreated is called, in the
        // order a host would use.
        Field holderField = CalibSurfaceView.class.getDeclaredField("mholder");
        holderField.setAccessible(true);
        holderField.set(view, holder);
        view.surfaceCreated(holder);
        return activity;
    }

    @Test
    public void pairsThatNoParametersFitFailAndTheScreenStays() throws Exception {
        CalibActivity activity = openScreen();
        View add = activity.findViewById(R.id.btn_add);
        // Each press of Add is made without any drag, so all three pairs come from wherever the
        // targets start.
        for (int i = 0; i < 3; i++) add.performClick(); // targets never placed: pairs far outside both lenses
        activity.findViewById(R.id.btn_done).performClick();
        // Add is disabled while a fit runs, so its return to enabled marks the end of the attempt.
        waitFor(add::isEnabled);
        assertEquals("Calibration failed\nRevise points", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void calibrationScreenFitsThePairsPickedOnThePhoto() throws Exception {
        CalibActivity activity = openScreen();
        CalibSurfaceView view = activity.findViewById(R.id.csurfaceView);
        // The private flag is cleared before each touch, and the test waits until the view sets it
        // again.
        Field ready = CalibSurfaceView.class.getDeclaredField("IS_FG_READY");
        ready.setAccessible(true);

        View add = activity.findViewById(R.id.btn_add), revert = activity.findViewById(R.id.btn_revert);
        View done = activity.findViewById(R.id.btn_done);
        // Revert starts hidden while no pair has been added.
        assertEquals(View.INVISIBLE, revert.getVisibility());
        double[] angles = {200, 250, 300, 20};
        double[][] pairs = new double[angles.length][];
        for (int i = 0; i < angles.length; i++) {
            double t = Math.toRadians(angles[i]);
            ready.setBoolean(view, false);
            // a touch on the marker ring, then the zoom crops load
            touch(view, MotionEvent.ACTION_DOWN, 400 + 360 * Math.cos(t), 400 + 360 * Math.sin(t));
            // BooleanSupplier cannot throw a checked exception, so the reflection failure is
            // rethrown as an AssertionError.
            waitFor(() -> {
                try {
                    return ready.getBoolean(view);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // The touch's angle around (400, 400), taken from the float-cast touch coordinates;
            // 200 degrees gives about -2.79 rad, because atan2 returns values in (-π, π].
            float shita = (float) Math.atan2((float) (400 + 360 * Math.sin(t)) - 400, (float) (400 + 360 * Math.cos(t)) - 400);
            pairs[i] = pair(angles[i], TRUE_PARAMS);
            // Offsets in photo pixels are multiplied by 466/300 (about 1.553) to get canvas
            // pixels.
            double scale = 466 / 300.0;
            // The expected start of the left target is the whole-pixel point 1674 px from (1824,
            // 1824) along shita. At 200 degrees its x is (int) 250.9 = 250 and the pair's x is
            // about 170.1, so dx is about -79.9 × 1.553 ≈ -124, which drag splits into strokes of
            // -100 and about -24.
            drag(view, 400, 400, (pairs[i][0] - (int) (1824 + 1674 * Math.cos(shita))) * scale,
                    (pairs[i][1] - (int) (1824 + 1674 * Math.sin(shita))) * scale);
            // The right target mirrors the left one in x about 5472 (1.5 × 3648), and its box
            // centre is (1200, 400).
            drag(view, 1200, 400, (pairs[i][2] - (int) (5472 - 1674 * Math.cos(shita))) * scale,
                    (pairs[i][3] - (int) (1824 + 1674 * Math.sin(shita))) * scale);
            add.performClick();
            // After the second pair, Done is refused with only two pairs; a third Add of the same
            // targets makes Revert visible, and Revert is then pressed.
            if (i == 1) {
                done.performClick();
                assertEquals("Minimum # of pair is 3", ShadowToast.getTextOfLatestToast());
                add.performClick();
                assertEquals(View.VISIBLE, revert.getVisibility());
                revert.performClick();
            }
        }
        assertEquals(View.VISIBLE, add.getVisibility());

        // File.delete removes a directory only when it is empty, so the assertion also checks that
        // nothing is left in the folder.
        assertTrue(ShareTest.folder().delete()); // nowhere to write the parameters: the screen says so and stays
        done.performClick();
        waitFor(add::isEnabled);
        assertEquals("Calibration failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        assertTrue(ShareTest.folder().mkdir());
        done.performClick();
        // Add is disabled and the progress bar shown as soon as Done is pressed, before the fit
        // has finished.
        assertFalse(add.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar2).getVisibility());
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("calib_success", false));
        double[] fitted = readParams(new File(ShareTest.folder(), "calib_param.txt"));
        // The second check shows that the pairs are not met by zero parameters as well, so the
        // first check carries weight.
        assertTrue(score(fitted, pairs) < 0.0001);
        assertTrue(score(new double[8], pairs) > 0.0001);
    }

    /**
     * Every number of every pair is written in order, each followed by one space; rows are written
     * as given, even a short one.
     */
    private static void writeCalibTxt(double[][] pairs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (double[] p : pairs) for (double v : p) sb.append(v).append(' ');
        Files.write(new File(ShareTest.folder(), "calib.txt").toPath(), sb.toString().getBytes());
    }

    /**
     * Reads the private mThetaTool of the activity and then its private m_calib_param; Field.get
     * hands back the array itself.
     */
    private static double[] toolParams(IntentActivity activity) throws Exception {
        Field f = IntentActivity.class.getDeclaredField("mThetaTool");
        f.setAccessible(true);
        Field p = com.lanrefen.tools.ThetaTool.class.getDeclaredField("m_calib_param");
        p.setAccessible(true);
        return (double[]) p.get(f.get(activity));
    }

    /** Shares a small photo and runs until the leveling screen waits; returns the toasts. */
    private static java.util.List<String> shareAndWait(IntentActivity[] activity) throws Exception {
        // GRADIENT rendered at height 64 gives a 128 x 64 photo with zero calibration and no EXIF.
        File photo = Pano.jpeg(Fisheye.render(64, new double[8], Fisheye.GRADIENT), "R9.JPG", null);
        // The activity goes out through the one-element array because the method returns the
        // toasts.
        activity[0] = Phone.share(Phone.shareIntent(java.util.Collections.singletonList(photo)));
        java.util.List<String> toasts = new java.util.ArrayList<>();
        // The activity is finished as soon as the leveling screen waits; returning false makes run
        // sleep between polls, and run ends once the activity is finishing.
        Phone.run(activity[0], a -> {
            if (Phone.waits(a)) a.finish();
            return false;
        }, toasts::add);
        return toasts;
    }

    @Test
    public void calibTxtIsFittedWhenAPhotoLoads() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        double[][] pairs = {pair(200, TRUE_PARAMS), pair(270, TRUE_PARAMS), pair(340, TRUE_PARAMS), pair(60, TRUE_PARAMS)};
        // The fit still succeeds, with no toast, when a trailing half pair follows the four whole
        // pairs.
        writeCalibTxt(new double[][]{pairs[0], pairs[1], pairs[2], pairs[3], {1, 2}}); // and half a pair
        IntentActivity[] activity = new IntentActivity[1];
        // An empty list means no warning or failure toast was shown while loading.
        assertTrue(shareAndWait(activity).isEmpty());

        double[] fitted = readParams(new File(ShareTest.folder(), "calib_param.txt"));
        assertTrue(score(fitted, pairs) < 0.0001);
        // After a successful fit, calib_done.txt is present, calib.txt is gone, and ThetaTool
        // holds the fitted values to within 1e-9.
        assertTrue(new File(ShareTest.folder(), "calib_done.txt").exists());
        assertFalse(new File(ShareTest.folder(), "calib.txt").exists());
        assertArrayEquals(fitted, toolParams(activity[0]), 1e-9);
    }

    @Test
    public void missingOrUnfittableCalibrationIsReported() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        IntentActivity[] activity = new IntentActivity[1];
        // With no calibration files at all, the warning toast is the only one.
        assertEquals(Collections.singletonList("Please calibrate lens from setting, otherwise stitching will fail."),
                shareAndWait(activity));

        // each left point paired with the next pair's right point: no lens parameters join them
        double[][] pairs = {pair(200, TRUE_PARAMS), pair(270, TRUE_PARAMS), pair(340, TRUE_PARAMS)};
        double[][] crossed = new double[3][];
        for (int i = 0; i < 3; i++) {
            // Pairs are joined round robin: the 200 degree left point with the 270 degree right
            // point, 270 with 340, and 340 with 200.
            crossed[i] = new double[]{pairs[i][0], pairs[i][1], pairs[(i + 1) % 3][2], pairs[(i + 1) % 3][3]};
        }
        writeCalibTxt(crossed);
        assertEquals(Collections.singletonList("calib.txt found, but failed. Please revise calib.txt"),
                shareAndWait(activity));
        // After a failed fit, calib.txt stays for revision and no parameter file is written.
        assertTrue(new File(ShareTest.folder(), "calib.txt").exists());
        assertFalse(new File(ShareTest.folder(), "calib_param.txt").exists());
    }

    @Test
    public void calibrateStartsTheScreenAndItsResultReachesThetaTool() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        IntentActivity[] holder = new IntentActivity[1];
        shareAndWait(holder);
        IntentActivity activity = holder[0];
        activity.findViewById(R.id.btn_setting).performClick();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_calib).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CalibActivity.class.getName(), started.intent.getComponent().getClassName());
        // The calibration screen gets the photo that was shared.
        assertTrue(started.intent.getParcelableExtra("uri").toString().endsWith("R9.JPG"));

        double[] params = {1, 2, 3, 4, 0.05, 0.1, 0.2, 0.3};
        // The parameter file is written before the result is delivered, so the parameters loaded
        // on success can be checked against it.
        Files.write(new File(ShareTest.folder(), "calib_param.txt").toPath(), "1 2 3 4 0.05 0.1 0.2 0.3 ".getBytes());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("calib_success", true));
        assertEquals("Calibration successfully done!", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(params, toolParams(activity), 1e-12);

        // A cancelled result with no data still produces its own toast.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Calibration cancelled.", ShadowToast.getTextOfLatestToast());
    }
}
