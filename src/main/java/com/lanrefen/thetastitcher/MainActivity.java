package com.lanrefen.thetastitcher;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    // Used to load the 'native-lib' library on application startup.
    static {
        // Loaded once when the class is first used, before stringFromJNI can be called.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_main);

        // Creates the app folder on external storage at launch if it does not exist; a failed
        // mkdirs is only not logged.
        String path_root = Environment.getExternalStorageDirectory() + "/ThetaStitcher/";
        File mkdir = new File(path_root);
        if (!mkdir.exists()){
            if (mkdir.mkdirs()) {
                Log.d("uri","folder created");
            }
        }
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
}
