package com.lanrefen.thetastitcher;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Plays the phone's part for the start and the tests: shares photos and runs the app's loop. */
final class Phone {

    private Phone() {
    }

    /** The share intent of a gallery: ACTION_SEND for one photo, ACTION_SEND_MULTIPLE for several. */
    static Intent shareIntent(List<File> photos) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File p : photos) uris.add(Uri.fromFile(p.getAbsoluteFile()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntentActivity.class).setType("image/*");
        if (uris.size() == 1) {
            return intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    /** Starts IntentActivity with the intent, the storage permission granted. */
    static IntentActivity share(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowToast.reset();
        return Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
    }

    /** True while the leveling screen waits for the user. */
    static boolean waits(IntentActivity activity) {
        View done = activity.findViewById(R.id.btn_done);
        return done != null && done.isEnabled() && activity.findViewById(R.id.btn_setting).isEnabled();
    }

    /**
     * Runs the main looper until the activity ends, handing each new toast to toasts; whenever the
     * looper is idle, user may act on the screen (it returns true when it did).
     */
    static void run(IntentActivity activity, Predicate<IntentActivity> user, Consumer<String> toasts)
            throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int seen = 0;
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            for (; seen < shown.size(); seen++) toasts.accept(text(shown.get(seen)));
            if (activity.isFinishing() || System.currentTimeMillis() > end) return;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (!user.test(activity)) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Sets settings through the settings dialog of the waiting leveling screen: depurple, lossless,
     * stitch=N (0 1-2m, 1 2-3m, 2 5m-, 3 auto). Returns the dialog, still shown.
     */
    static AlertDialog settings(IntentActivity activity, String settings) {
        activity.findViewById(R.id.btn_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String s : settings.split(",")) {
            if (s.equals("depurple")) ((Switch) dialog.findViewById(R.id.sw_depurple)).setChecked(true);
            if (s.equals("lossless")) ((Switch) dialog.findViewById(R.id.sw_tiff)).setChecked(true);
            if (s.startsWith("stitch=")) {
                SeekBar bar = dialog.findViewById(R.id.seek_stitch);
                bar.setProgress(Integer.parseInt(s.substring(7)));
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
        }
        return dialog;
    }

    /** Shares the photos, sets the settings where the leveling screen first waits, then presses Done. */
    static List<String> runWithSettings(List<File> photos, String settings) throws InterruptedException {
        IntentActivity activity = share(shareIntent(photos));
        List<String> toasts = new ArrayList<>();
        boolean[] set = {false};
        run(activity, a -> {
            if (!waits(a)) return false;
            if (!set[0]) settings(a, settings).dismiss();
            return set[0] = a.findViewById(R.id.btn_done).performClick();
        }, toasts::add);
        return toasts;
    }

    /** The text of a toast that the app showed. */
    static String text(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(Shadow.extract(toast));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs until the activity ends, pressing Done wherever the leveling screen waits; returns the toasts. */
    static List<String> runPressingDone(IntentActivity activity) throws InterruptedException {
        List<String> toasts = new ArrayList<>();
        run(activity, a -> waits(a) && a.findViewById(R.id.btn_done).performClick(), toasts::add);
        return toasts;
    }
}
