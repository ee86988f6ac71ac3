/*
 * Checks that launching MainActivity shows the action bar, shows the launch hint text as the
 * content area's first view, and creates the ThetaStitcher folder in external storage.
 */
package com.lanrefen.thetastitcher;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsItsScreenUnderTheActionBarAndMakesTheFolder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The hint must be the first child of the content view; any other first child fails the
        // cast or the text check.
        assertEquals(activity.getString(R.string.launch_hint), ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ThetaStitcher").isDirectory());
    }
}
