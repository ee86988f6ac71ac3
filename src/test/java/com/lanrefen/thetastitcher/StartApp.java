/*
 * The start: runs the app in Robolectric, its host here, as a phone would. It launches
 * MainActivity, shares the photos to IntentActivity with the storage permission granted, picks the
 * mode on the mode screen, sets the settings through the settings dialog and presses the leveling
 * buttons where the leveling screen waits, then Done, runs until the activity ends and prints each
 * toast and each file in the ThetaStitcher folder. Left out of the plain test run; see README.md.
 */
package com.lanrefen.thetastitcher;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private String settings = System.getProperty("settings", "");
    private final Deque<String> buttons = new ArrayDeque<>();
    private boolean modeChosen = false;

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage", "storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("launched MainActivity");

        String photos = System.getProperty("photos", "");
        if (!photos.isEmpty()) {
            List<File> files = new ArrayList<>();
            for (String p : photos.split(",")) files.add(new File(p));
            for (String b : System.getProperty("buttons", "").split(",")) if (!b.isEmpty()) buttons.add(b);
            Intent intent = Phone.shareIntent(files).putExtra("AUTO_STITCH", Boolean.getBoolean("auto"));
            Phone.run(Phone.share(intent), this::act, t -> System.out.println("toast: " + t));
        }
        File[] files = new File(storage, "ThetaStitcher").listFiles();
        Arrays.sort(files);
        for (File f : files) System.out.println("file: " + f + " (" + f.length() + " bytes)");
    }

    private boolean act(IntentActivity activity) {
        View ok = activity.findViewById(R.id.btn_mode);
        if (ok != null && !modeChosen) {
            String mode = System.getProperty("mode", "e");
            activity.findViewById(activity.getResources().getIdentifier("radio_" + mode, "id",
                    activity.getPackageName())).performClick();
            modeChosen = true;
            System.out.println("mode: radio_" + mode);
            return ok.performClick();
        }
        if (!Phone.waits(activity)) return false;
        if (!settings.isEmpty()) {
            applySettings(activity);
        } else if (!buttons.isEmpty()) {
            String b = buttons.poll();
            View button = activity.findViewById(activity.getResources().getIdentifier(
                    "btn_" + b.replace("+", ""), "id", activity.getPackageName()));
            if (b.endsWith("+")) button.performLongClick(); else button.performClick();
            System.out.println("pressed: " + b);
        } else {
            activity.findViewById(R.id.btn_done).performClick();
            System.out.println("pressed: Done");
        }
        return true;
    }

    private void applySettings(IntentActivity activity) {
        AlertDialog dialog = Phone.settings(activity, settings);
        System.out.println("settings: " + settings + ", stitch distance "
                + ((TextView) dialog.findViewById(R.id.text_stitch)).getText());
        dialog.dismiss();
        settings = "";
    }
}
