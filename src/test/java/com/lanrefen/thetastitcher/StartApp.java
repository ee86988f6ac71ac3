/*
 * The start: runs the app in Robolectric, its host here, as a phone would. It launches
 * MainActivity, shares the photos to IntentActivity with the storage permission granted, picks the
 * mode on the mode screen, sets the settings through the settings dialog and presses the leveling
 * buttons where the leveling screen waits, then Done, runs until the activity ends and prints each
 * toast and each file in the ThetaStitcher folder. Left out of the plain test run; see README.md.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage", "storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("launched MainActivity");

        String photos = System.getProperty("photos", "");
        if (!photos.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String p : photos.split(",")) uris.add(Uri.fromFile(new File(p).getAbsoluteFile()));
            share(uris);
        }
        File[] files = new File(storage, "ThetaStitcher").listFiles();
        Arrays.sort(files);
        for (File f : files) System.out.println("file: " + f + " (" + f.length() + " bytes)");
    }

    private void share(ArrayList<Uri> uris) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, IntentActivity.class).setType("image/*");
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.putExtra("AUTO_STITCH", Boolean.getBoolean("auto"));
        IntentActivity activity = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();

        String settings = System.getProperty("settings", "");
        Deque<String> buttons = new ArrayDeque<>();
        for (String b : System.getProperty("buttons", "").split(",")) if (!b.isEmpty()) buttons.add(b);
        boolean modeChosen = false, settingsSet = settings.isEmpty();
        int toasts = 0;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!activity.isFinishing()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(10);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!looper.isIdle()) continue;
            View ok = activity.findViewById(R.id.btn_mode);
            if (ok != null && !modeChosen) {
                String mode = System.getProperty("mode", "e");
                int id = activity.getResources().getIdentifier("radio_" + mode, "id", activity.getPackageName());
                activity.findViewById(id).performClick();
                ok.performClick();
                modeChosen = true;
                System.out.println("mode: radio_" + mode);
                continue;
            }
            View done = activity.findViewById(R.id.btn_done);
            if (done == null || !done.isEnabled() || !activity.findViewById(R.id.btn_setting).isEnabled()) continue;
            if (!settingsSet) {
                applySettings(activity, settings);
                settingsSet = true;
            } else if (!buttons.isEmpty()) {
                String b = buttons.poll();
                View button = activity.findViewById(activity.getResources().getIdentifier(
                        "btn_" + b.replace("+", ""), "id", activity.getPackageName()));
                if (b.endsWith("+")) button.performLongClick(); else button.performClick();
                System.out.println("pressed: " + b);
            } else {
                done.performClick();
                System.out.println("pressed: Done");
            }
        }
    }

    /** depurple, lossless, stitch=N (0 1-2m, 1 2-3m, 2 5m-, 3 auto), through the settings dialog. */
    private void applySettings(IntentActivity activity, String settings) {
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
        System.out.println("settings: " + settings + " (stitch " + ((android.widget.TextView) dialog.findViewById(R.id.text_stitch)).getText() + ")");
        dialog.dismiss();
    }
}
