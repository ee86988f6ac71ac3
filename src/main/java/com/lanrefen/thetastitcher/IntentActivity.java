/*
 * Takes one or several shared images, lets the user pick a stitching mode and level a preview,
 * then converts each image to a full panorama and saves it in the ThetaStitcher folder on external
 * storage. Once storage permission is granted, continueProcess reads the intent into m_uris and
 * appSettings, and showAdvancedMenu picks the mode. doInitPreviewLeveling then starts a chain of
 * AsyncTasks: LoadImageTask loads the image and calibration, ConvertThumbTask renders a small
 * preview, and ConvertFullTask runs the staged full conversion and save. All stages share one
 * ThetaTool, the appSettings object and the TaskQueue singleton, so the tasks run one after
 * another and never overlap. In a batch, nextProcess drops the finished image from the head of
 * m_uris and restarts the chain until the list is empty.
 */
package com.lanrefen.thetastitcher;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrefen.pso.PsoOptimization;
import com.lanrefen.tools.CommonTool;
import com.lanrefen.tools.DePurpleTask;
import com.lanrefen.tools.FishConvTask;
import com.lanrefen.tools.TaskQueue;
import com.lanrefen.tools.ThetaConvTask;
import com.lanrefen.tools.ThetaTool;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StreamTokenizer;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentActivity extends AppCompatActivity {

    /**
     * Result codes returned from LoadImageTask.doInBackground in the same Integer as the ThetaTool
     * load codes; onPostExecute compares against them to pick a toast, and only LOAD_IMAGE_ERROR
     * ends the activity.
     */
    private static int CALIB_SUCCESS = 0;    // calibration success
    private static int CALIB_FILE_ERROR = -10;
    private static int CALIB_OPTIMIZATION_ERROR = -20;
    private static int CALIB_OTHER_ERROR = -30;
    private static int LOAD_IMAGE_ERROR = -40;

    private Context mcontext;

    /**
     * Kept so onDestroy can cancel the full conversion, the preview and the load; cttsk is
     * replaced on every preview refresh.
     */
    private ConvertFullTask ctsk;
    private ConvertThumbTask cttsk;
    private LoadImageTask ltsk;

    /**
     * m_uri is set only for a single shared image; m_uris is the work queue, whose element 0 is
     * always the image being processed, and nextProcess removes it after saving.
     */
    private Uri m_uri;
    private ArrayList<Uri> m_uris;
    /**
     * One ThetaTool holds the loaded image, calibration, user rotation and converted output for
     * the current image, and every task in this class reads or changes it.
     */
    private ThetaTool mThetaTool = new ThetaTool();
    /**
     * Output folder path, set by loadCalibTxt during loading; onActivityResult reads
     * calib_param.txt from it, so it relies on a load having run first.
     */
    String m_ofpath;

    /**
     * Copy of the stitch seek bar position, 0 to 3.
     */
    private int stitch_lvl;
    /**
     * JPEG quality passed to saveConvertedImage; the settings seek bar keeps it in 50 to 100 as
     * its progress plus 50.
     */
    private int jpg_q;

    private AppSettings appSettings;

    private ProgressBar pbar;
    private ProgressBar pbar_c;
    private TextView ptxt;

    private RadioButton radio_e;
    private RadioButton radio_b;
    private RadioButton radio_s;
    private RadioButton radio_f;

    private ImageButton btn_setting;
    private ImageButton btn_help;
    private TextView seek_txt;
    private TextView seek_st_txt;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult to tell which
     * started activity or permission request is answering.
     */
    private int ID_REQUEST_CALIBRATION = 999;
    private int ID_REQUEST_PURCHASE = 1001;
    private final  int REQUEST_PERMISSION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mcontext = this;

        appSettings = new AppSettings();

        // Preferences are loaded before any processing, so the settings dialog and ConvertFullTask
        // see the saved quality, lossless, de-purple and stitch level values.
        loadParam(); //load saved parameter

        // Processing starts only through this check: at once if writing to external storage is
        // already granted, otherwise from onRequestPermissionsResult after the user allows it.
        checkPermissionStorage();
    }

    /**
     * main process.
     * get parameters, dispatch depends on option, load image, process image and save image.
     */

    private void continueProcess(){
        boolean ret_auto;

        Intent intent = this.getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        //get auto_stitch
        ret_auto = intent.getBooleanExtra("AUTO_STITCH", false);

        // AUTO_STITCH defaults to false, so a caller that does not set it gets the manual leveling
        // flow unless a mode is chosen later in showAdvancedMenu.
        appSettings.setAutoStitch(ret_auto);

        // Every new intent starts as the first image of its run and outside merge mode; the mode
        // menu may turn merge on.
        appSettings.setIsInitialImage(true);
        appSettings.setIsMerge(false);

        //dispatch depends on option, load image
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) { //batch
            // Batch: all shared images go into the queue and fine tune is off, so only the first
            // image waits in the preview for the user.
            m_uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            appSettings.setIsFinetune(false);

            for(int i=0;i<m_uris.size();i++){
                Log.d("passed images", String.valueOf(m_uris.get(i)));
            }
            // TotalImageNum keeps the starting count while m_uris shrinks; onProgressUpdate
            // derives the current position from the difference.
            appSettings.setTotalImageNum(m_uris.size());

        }else if (Intent.ACTION_SEND.equals(action)) { //fine tune
            // A single image is wrapped in a one-element list so the rest of the flow always works
            // on m_uris; fine tune mode keeps the leveling step waiting for the user.
            m_uri = extras.getParcelable(Intent.EXTRA_STREAM);

            m_uris = new ArrayList<Uri>();
            m_uris.add(m_uri);

            appSettings.setIsFinetune(true);

            for(int i=0;i<m_uris.size();i++){
                Log.d("passed image", String.valueOf(m_uris.get(i)));
            }
            appSettings.setTotalImageNum(m_uris.size());

        }else{
            // No other action fills m_uris; only a log entry is written.
            Log.d("activity", "wrong intent action.");

        }

        //MENU
        showAdvancedMenu();

    }

    /**
     * cancel running tasks when the activity is destroyed
     */
    protected void onDestroy(){
        // The full conversion, preview and load tasks are cancelled here; ConvertFullTask notices
        // the flag while waiting on its TaskQueue stages and then cancels the queued work itself.
        super.onDestroy();
        if (ctsk != null) {
            ctsk.cancel(true);
        }
        if (cttsk != null) {
            cttsk.cancel(true);
        }
        if (ltsk != null) {
            ltsk.cancel(true);
        }
    }

    /**
     * load images and calibration in background
     */
    private class LoadImageTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> {

        /**
         * Controls stay disabled and the small progress bar shows while the image and calibration
         * load, so no rotation or Done click reaches a half-loaded ThetaTool.
         */
        protected void onPreExecute(){
            setButtonsEnabled(false);
            pbar_c.setVisibility(View.VISIBLE);
        }

        protected Integer doInBackground(ArrayList<Uri>... target_uris) {
            // Outside merge mode only the head of the list is loaded; the rest of a batch waits
            // for nextProcess.
            Uri t_uri = target_uris[0].get(0);
            String org_name = CommonTool.getDisplayName(t_uri, mcontext);
            String t_suffix = CommonTool.getUriSuffix(t_uri, mcontext);
            Log.d("suffix", t_suffix);
            // A DNG suffix switches ThetaTool to raw reading; the source is first copied to a
            // temporary file, which is what ThetaTool reads.
            boolean isRawRead = t_suffix.equalsIgnoreCase("DNG");
            File file = CommonTool.tmpSaveFile(t_uri, mcontext, t_suffix);

            int ret = 0;

            //load Image
            if(!appSettings.getIsMerge()){
                // Single image load; the demo, EXIF-ignore and EXIF-zero flags pass straight
                // through from the settings.
                ret = mThetaTool.loadImage(file, org_name, isRawRead, AppSettings.getIsValidDemo(), appSettings.getIsExifIgnored(), appSettings.getIsExifZero());
                if(ret == ThetaTool.LOAD_FAILED){
                    return LOAD_IMAGE_ERROR;
                }
            }else{
                // Merge mode loads every image into the same ThetaTool in one pass. The flag i !=
                // 0 marks all but the first, and the last argument counts the images still to
                // come, so three images pass 2, 1 and 0.
                for (int i = 0; i < target_uris[0].size(); i++) {
                    Uri uri = target_uris[0].get(i);
                    String org_name_del = CommonTool.getDisplayName(uri, mcontext);
                    String suffix_del = CommonTool.getUriSuffix(uri, mcontext);
                    Log.d("org_name", org_name_del);
                    boolean isRawRead_del = suffix_del.equalsIgnoreCase("DNG");
                    File file_del = CommonTool.tmpSaveFile(uri, mcontext, suffix_del);

                    ret = mThetaTool.loadImages(file_del, org_name_del, isRawRead_del, AppSettings.getIsValidDemo(), i != 0, false, target_uris[0].size() - i -1);
                    if(ret == ThetaTool.LOAD_FAILED){
                        return LOAD_IMAGE_ERROR;
                    }
                }
            }
            //calibration
            int calib_ret = loadCalibTxt();
            // A calibration failure replaces the load result, so the 16-bit or DNG notice is not
            // shown then; the loaded image stays and the flow still goes on to the preview.
            if(calib_ret != CALIB_SUCCESS){
                return calib_ret;
            }
            // Reached only after loadCalibTxt has stored eight parameters in the settings.
            mThetaTool.setCalibParam(appSettings.getCalibParam());

            return ret;
        } //doInBackground



        @Override
        protected void onPostExecute(Integer result) {
            // Only an unreadable image ends the activity; calibration problems just warn and the
            // preview is still rendered.
            if(result == LOAD_IMAGE_ERROR){
                Toast.makeText(mcontext, "This image is not supported", Toast.LENGTH_LONG).show();
                finish();
            }else {

                if (result == CALIB_FILE_ERROR) {
                    Toast.makeText(mcontext, "Please calibrate lens from setting, otherwise stitching will fail.", Toast.LENGTH_LONG).show();
                } else if (result == CALIB_OPTIMIZATION_ERROR) {
                    Toast.makeText(mcontext, "calib.txt found, but failed. Please revise calib.txt", Toast.LENGTH_LONG).show();
                } else if (result == CALIB_OTHER_ERROR) {
                    Toast.makeText(mcontext, "Unknown calibration error occurred.", Toast.LENGTH_LONG).show();
                } else if (result == ThetaTool.LOAD_SUCCESS_16BIT) {
                    Toast.makeText(mcontext, "16bit mode is enabled.", Toast.LENGTH_LONG).show();
                } else if (result == ThetaTool.LOAD_SUCCESS_DNG) {
                    Toast.makeText(mcontext, "RAW mode (experimental) is enabled. Preview color is not correct.", Toast.LENGTH_LONG).show();
                }
                setButtonsEnabled(true);
                pbar_c.setVisibility(View.INVISIBLE);

                //get thumbnail and convert
                cttsk = new ConvertThumbTask();
                // Loading always chains into a preview render, which in turn decides whether to
                // wait for the user or start the full conversion.
                cttsk.execute();
            }
        } //onPostExecute

    }//asyncTask

    /**
     * convert parameter set and render preview
     */
    private class ConvertThumbTask extends AsyncTask<Void, Integer, Integer> {

        protected void onPreExecute(){
            // Buttons stay disabled during the render so another rotation click cannot start a
            // second conversion on the same ThetaTool.
            setButtonsEnabled(false);
        }

        protected Integer doInBackground(Void... params) {
            // Renders the small preview with four worker tasks; convertImage blocks this
            // background thread until they have all finished.
            convertImage(4, true);
            return null;
        } //doInBackground

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("ndk_lib", "update thumbnail");
            updateThumbnail();
            // The leveling controls are handed back in fine tune mode, or for the first image of a
            // manual run. Every other case goes straight to full conversion: auto stitch, and the
            // second and later images of a manual batch, since nextProcess clears IsInitialImage.
            if(appSettings.getIsFinetune() || (!appSettings.getAutoStitch() && appSettings.getIsInitialImage())){
                setButtonsEnabled(true);
            }else{
                // A new task object is needed each time, because an AsyncTask instance can be
                // executed only once.
                ctsk = new ConvertFullTask();
                ctsk.execute();
            }
        } //onPostExecute

    }//asyncTask

    /**
     * load image information, show initial menu
     */
    private void showAdvancedMenu()
    {
        // Auto stitch or a single shared image skips the mode menu and goes straight to loading
        // and preview.
        if(appSettings.getAutoStitch() || appSettings.getTotalImageNum() == 1) {
            doInitPreviewLeveling(m_uris);
        } else { //!auto

            setContentView(R.layout.mode_select);

            radio_e = (RadioButton)findViewById(R.id.radio_e);
            radio_b = (RadioButton)findViewById(R.id.radio_b);
            radio_s = (RadioButton)findViewById(R.id.radio_s);
            radio_f = (RadioButton)findViewById(R.id.radio_f);

            Button btnM = (Button)findViewById(R.id.btn_mode);

            btnM.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Mode mapping: radio_b is auto stitch, radio_e manual leveling, radio_s auto
                    // stitch with ExifZero set, and radio_f manual with merge, which loads all
                    // images into one output.
                    if(radio_b.isChecked()){
                        appSettings.setAutoStitch(true);
                        appSettings.setIsExifZero(false);
                        appSettings.setIsMerge(false);
                    }
                    if(radio_e.isChecked()){
                        appSettings.setAutoStitch(false);
                        appSettings.setIsExifZero(false);
                        appSettings.setIsMerge(false);
                    }
                    if(radio_s.isChecked()){
                        appSettings.setAutoStitch(true);
                        appSettings.setIsExifZero(true);
                        appSettings.setIsMerge(false);
                    }
                    if(radio_f.isChecked()){
                        appSettings.setAutoStitch(false);
                        appSettings.setIsExifZero(false);
                        appSettings.setIsMerge(true);
                    }
                    // With no option checked the click does nothing, so the flow cannot start
                    // without a mode.
                    if(radio_e.isChecked() || radio_b.isChecked() || radio_s.isChecked() || radio_f.isChecked()) {
                        doInitPreviewLeveling(m_uris);
                    }
                }
            });
        }
    }

    /**
     * show setting menu
     */
    private void showSetting()
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // The dialog is shown before its controls are wired; the listeners below change fields and
        // save preferences at once, so the OK button has nothing left to do.
        builder.show();

        SeekBar s_jpg_q = (SeekBar)layout.findViewById(R.id.seek_jpgq);
        seek_txt = (TextView)layout.findViewById(R.id.text_jpgq);
        // The bar covers 0 to 50 and maps to quality 50 to 100; a stored quality of 90, for
        // example, puts the bar at 40.
        s_jpg_q.setMax(50);
        s_jpg_q.setProgress(jpg_q - 50);
        seek_txt.setText(String.valueOf(jpg_q));

        // Quality can be changed only when AppSettings reports the pro state; the current value is
        // still shown either way.
        s_jpg_q.setEnabled(AppSettings.getIsPro());

        s_jpg_q.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Preferences are written once when the drag ends, not on every progress step.
                saveParam();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                jpg_q = progress + 50;
                seek_txt.setText(String.valueOf(jpg_q));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        Button btnC = (Button)layout.findViewById(R.id.btn_calib);

        btnC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calibration always uses the first queued image and needs a JPG or JPEG suffix;
                // its result comes back through onActivityResult with ID_REQUEST_CALIBRATION.
                String t_suffix = CommonTool.getUriSuffix(m_uris.get(0), mcontext);
                boolean isJpeg = t_suffix.equalsIgnoreCase("JPG") || t_suffix.equalsIgnoreCase("JPEG");
                if(!isJpeg) {
                    Toast.makeText(mcontext, "Use JPG file for calibration.", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intentCalib = new Intent(mcontext, CalibActivity.class);
                    intentCalib.putExtra("uri", m_uris.get(0));
                    startActivityForResult(intentCalib, ID_REQUEST_CALIBRATION);
                }
            }
        });

        Switch swDP = (Switch)layout.findViewById(R.id.sw_depurple);
        swDP.setChecked(appSettings.getDePurple());
        swDP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setDePurple(isChecked);
                saveParam();
            }
        });

        Switch swLS = (Switch)layout.findViewById(R.id.sw_tiff);
        swLS.setChecked(appSettings.getLossless());
        swLS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setLossless(isChecked);
                saveParam();
            }
        });

        SeekBar s_st =(SeekBar)layout.findViewById(R.id.seek_stitch);
        seek_st_txt = (TextView)layout.findViewById(R.id.text_stitch);
        // Four stitch levels, 0 to 3; ConvertFullTask shows a not-auto warning for any level other
        // than 3.
        s_st.setMax(3);
        s_st.setProgress(appSettings.getStitchLevel());
        seek_st_txt.setText(appSettings.getStitchTxt());
        s_st.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveParam();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change updates both the field and the settings, so the label text from
                // getStitchTxt follows the bar.
                stitch_lvl = progress;
                appSettings.setStitchLevel(stitch_lvl);
                seek_st_txt.setText(appSettings.getStitchTxt());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });


    } // showSetting

    //handle calibration and purchase results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // A successful calibration reloads calib_param.txt into the settings and hands it to
        // ThetaTool, so the next preview or full conversion uses it without loading the image
        // again.
        if(requestCode == ID_REQUEST_CALIBRATION) {
            // Any result other than RESULT_OK, including leaving with the back button, is reported
            // as cancelled.
            if(resultCode == RESULT_OK){
                Log.d("calib", "result");
                Bundle extras = resultIntent.getExtras();
                if(extras != null) {
                    boolean is_calib_sucsess = extras.getBoolean("calib_success");
                    if(is_calib_sucsess){
                        Toast.makeText(mcontext, "Calibration successfully done!", Toast.LENGTH_LONG).show();
                        Log.d("calib", "return success");
                        loadCalibParamTxt(m_ofpath + "calib_param.txt");
                        mThetaTool.setCalibParam(appSettings.getCalibParam());
                    }
                }
            } else{
                Toast.makeText(mcontext, "Calibration cancelled.", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == ID_REQUEST_PURCHASE) {

            int responseCode = resultIntent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = resultIntent.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    } //onActivityResult

    /**
     * save parameter to shared preference
     */
    private void saveParam()
    {
        Log.d("param", "saved" + String.valueOf(appSettings.getLossless()));
        // Keys here must match loadParam: the stitch level is stored under adaptive and the
        // lossless flag under tiff.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("jpg_q", jpg_q);
        editor.putBoolean("tiff", appSettings.getLossless());
        editor.putBoolean("depurple", appSettings.getDePurple());
        editor.putInt("adaptive", appSettings.getStitchLevel());

        // commit writes synchronously on the calling UI thread, so the values are stored before
        // the listener returns.
        editor.commit();
    }

    /**
     * load parameters from shared pref
     */
    private void loadParam()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key falls back to the AppSettings default when nothing has been saved yet, as on
        // first launch.
        jpg_q = pref.getInt("jpg_q", AppSettings.getJpegCompDefault());
        appSettings.setLossless(pref.getBoolean("tiff", appSettings.getLosslessDefault()));
        appSettings.setDePurple(pref.getBoolean("depurple", appSettings.getDePurpleDefault()));
        appSettings.setStitchLevel(pref.getInt("adaptive",appSettings.getStitchLevelDefault()));
    }

    /**
     * do image processing depending on the settings and show leveling interface
     */
    private void doInitPreviewLeveling(ArrayList<Uri> target_uris){

        //Drawing
        setContentView(R.layout.edit);

        // progress
        pbar = (ProgressBar)findViewById(R.id.progressBar);
        pbar_c = (ProgressBar)findViewById(R.id.progressBar2);
        ptxt = (TextView)findViewById(R.id.textProgress);

        //ROT BUTTONS
        setRotationButtons(R.id.btn_up, 0);
        // The direction codes passed here, 0 for btn_up through 6 for btn_rot, are the cases
        // onClickRot switches on; each button gets both a short and a long press handler.
        setRotationButtons(R.id.btn_dn, 1);
        setRotationButtons(R.id.btn_l, 2);
        setRotationButtons(R.id.btn_r, 3);
        setRotationButtons(R.id.btn_cw, 4);
        setRotationButtons(R.id.btn_cc, 5);
        setRotationButtons(R.id.btn_rot, 6);

        ImageButton btnD = (ImageButton)findViewById(R.id.btn_done);

        btnD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Done starts the full conversion with the rotation the preview currently shows;
                // its onPostExecute then moves on to the next image.
                ctsk = new ConvertFullTask();
                ctsk.execute();

            }
        });

        btn_setting = (ImageButton)findViewById(R.id.btn_setting);

        btn_setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showSetting();

            }
        });

        btn_help = (ImageButton)findViewById(R.id.btn_help);

        btn_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showHelp();

            }
        });

        // Controls start disabled and are enabled only by LoadImageTask.onPostExecute, after the
        // image and calibration are ready.
        setButtonsEnabled(false);
        ltsk = new LoadImageTask();
        ltsk.execute(target_uris);
    } // doInit

    /**
     * render preview bitmap
     */
    private void updateThumbnail() {
        ImageView iv = (ImageView) findViewById(R.id.imageView);
        // Shows the preview bitmap the last ConvertThumbTask left in ThetaTool; it touches a view,
        // which is why it is called from onPostExecute on the UI thread.
        iv.setImageBitmap(mThetaTool.getThumbnailBitmap());
    } // updateThumbnail

    /**
     * set leveling buttons
     */
    private void setRotationButtons(int id, final int dir){
        ImageButton btnR = (ImageButton)findViewById(id);

        btnR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short press passes tap 0 and a long press tap 1; returning true from the long
                // press handler stops the short click from also firing.
                onClickRot(dir, 0);
            }
        });

        btnR.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                onClickRot(dir, 1);
                return true;
            }
        });

    }

    /**
     * set enable/disable to the buttons
     */
    private void setButtonsEnabled(boolean enabled){
        ((ImageButton) findViewById(R.id.btn_up)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_dn)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_l)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_r)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_cw)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_cc)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_done)).setEnabled(enabled);
        ((ImageButton) findViewById(R.id.btn_rot)).setEnabled(enabled);
        // Controls are only enabled or disabled, never hidden, and the help button is left out so
        // it stays usable during processing.
        btn_setting.setEnabled(enabled);

    }

    // rotation buttons
    public void onClickRot(int dir,int tap){

        // Only one angle is set per press, the others stay 0. Pitch and yaw move 0.5 on a tap and
        // 10 on a long press, roll moves 2 or 20, so a long press on btn_l sends roll 20, pitch 0
        // and yaw 0.
        float roll = 0;
        float yaw = 0;
        float pitch = 0;

        float delta = 0.5f;
        if(tap == 1){
            delta = 10.0f;
        }

        switch (dir){
            case 0:
                pitch = delta;
                break;

            case 1:
                pitch = -delta;
                break;

            case 2:
                roll = (tap == 0) ? 2.0f : 20.0f;
                break;

            case 3:
                roll = (tap == 0) ? -2.0f : -20.0f;
                break;


            case 4:
                yaw = -delta;
                break;

            case 5:
                yaw = delta;
                break;

            // Code 6, and any other unlisted code, applies a fixed roll of 180 and yaw of 90.
            default:
                roll = 180.0f;
                yaw = 90.0f;
                break;


        }

        // The new angles go to ThetaTool and a fresh preview render shows the result; buttons stay
        // disabled until that render finishes.
        mThetaTool.setUserMatrix(roll, pitch, yaw);
        cttsk = new ConvertThumbTask();
        cttsk.execute();
    }

    /**
     * convert image dataset by multi-threads
     */
    private void convertImage(int thread_num, boolean isSmall) {
        // Splits the conversion into thread_num FishConvTask jobs that all share mThetaTool, each
        // given its own index and the total count.
        FishConvTask[] convtsk = new FishConvTask[thread_num];
        for(int i=0; i < thread_num; i++){
            convtsk[i] = new FishConvTask();
            convtsk[i].setParam(mThetaTool, i, thread_num, isSmall);
            TaskQueue.getInstance().addTask(convtsk[i]);
        }

        // Busy-waits in 16 ms steps until the queue reports thread_num finished tasks, so the
        // caller must be a background thread; on the UI thread this would freeze the screen.
        while (TaskQueue.getCompletedTasks() != thread_num) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
            }
        }

        // The queue singleton is dropped so the next set of tasks is not counted together with
        // this one.
        TaskQueue.deleteInstance();

    }

    /**
     * full resolution conversion, alignment and save
     */
    private class ConvertFullTask extends AsyncTask<Void, Integer, Integer> {

        protected void onPreExecute(){
            setButtonsEnabled(false);
            pbar.setVisibility(View.VISIBLE);

            // Any stitch level other than 3 triggers the not-auto warning before the conversion
            // starts.
            if(appSettings.getStitchLevel() != 3){
                Toast.makeText(mcontext, "warning: stitching distance is not auto", Toast.LENGTH_LONG).show();
            }
        }

        protected Integer doInBackground(Void... params) {
            // Progress runs on one 0 to 99 scale across the stages: de-purple 0 to 16, fish
            // conversion 16 to 59, alignment steps 69 and 79, final conversion 79 to 99.
            publishProgress(0);
            // De-purple runs as 16 tasks between an init and a post step on ThetaTool; the queue
            // is reset first so its completed count covers only these tasks.
            if(appSettings.getDePurple()){
                TaskQueue.deleteInstance();
                mThetaTool.execDePurpleImageInit();
                int thread_num = 16;
                DePurpleTask[] depurpletsk = new DePurpleTask[thread_num];
                for(int i=0; i < thread_num; i++){
                    depurpletsk[i] = new DePurpleTask();
                    depurpletsk[i].setParam(mThetaTool, i, thread_num);
                    TaskQueue.getInstance().addTask(depurpletsk[i]);
                }

                int progress = 0;
                while ((progress = TaskQueue.getCompletedTasks()) != thread_num) {
                    publishProgress(progress);
                    // Cancellation is checked between polls: queued tasks are cancelled, the queue
                    // dropped, and the method returns before anything is saved.
                    if(isCancelled()){
                        TaskQueue.getInstance().cancelAllTasks();
                        TaskQueue.deleteInstance();
                        return null;
                    }
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                }

                mThetaTool.execDePurplePost();
            }

            // The stitch level is handed to ThetaTool before the fish conversion tasks are queued.
            mThetaTool.setAdaptiveLevel(appSettings.getStitchLevel());

            TaskQueue.deleteInstance();
            // 43 fish conversion tasks; their completed count plus 16 drives the bar, so with 10
            // done it shows 26 whether or not de-purple ran.
            int thread_num = 43;
            FishConvTask[] fishtsk = new FishConvTask[thread_num];
            for(int i=0; i < thread_num; i++){
                fishtsk[i] = new FishConvTask();
                fishtsk[i].setParam(mThetaTool, i, thread_num, false);
                TaskQueue.getInstance().addTask(fishtsk[i]);
            }

            int progress = 0;
            while ((progress = TaskQueue.getCompletedTasks()) != thread_num) {
                publishProgress(progress + 16);
                if(isCancelled()){
                    TaskQueue.getInstance().cancelAllTasks();
                    TaskQueue.deleteInstance();
                    return null;
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                }
            }

            // Coarse and then fine alignment run on this thread only after the wait loop has seen
            // every fish task complete.
            mThetaTool.execAlignImage();
            publishProgress(69);

            mThetaTool.execAlignImageFine();
            publishProgress(79);

            TaskQueue.deleteInstance();
            // 20 final conversion tasks; progress adds 16 + 43 + 20 = 79, so the bar climbs from
            // 79 to 99.
            thread_num = 20;
            ThetaConvTask[] convtsk = new ThetaConvTask[thread_num];
            for(int i=0; i < thread_num; i++){
                convtsk[i] = new ThetaConvTask();
                convtsk[i].setParam(mThetaTool, i, thread_num, false);
                TaskQueue.getInstance().addTask(convtsk[i]);
            }

            while ((progress = TaskQueue.getCompletedTasks()) != thread_num) {
                publishProgress(progress + 16 + 43 + 20);
                if(isCancelled()){
                    TaskQueue.getInstance().cancelAllTasks();
                    TaskQueue.deleteInstance();
                    return null;
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                }
            }

            // The result is saved with the PANO_ prefix and ThetaTool is closed, so the next image
            // needs a fresh load through LoadImageTask.
            saveImage("PANO_", "");
            mThetaTool.close();

            publishProgress(99);
            TaskQueue.deleteInstance();

            return null;
        } //doInBackground

        @Override
        protected void onProgressUpdate(Integer... value) {
            pbar.setProgress(value[0]);
            if(appSettings.getTotalImageNum() != 1 && !appSettings.getIsMerge()){
                // Batch runs also show the position as total + 1 minus the remaining queue: with 3
                // images the first shows 1/3, and after nextProcess removes one, 2/3. Merge and
                // single runs show only the percentage.
                ptxt.setText(value[0] + "% " + String.valueOf(appSettings.getTotalImageNum() + 1 - m_uris.size()) + "/" + String.valueOf(appSettings.getTotalImageNum()));
            }else{
                ptxt.setText(value[0] + "%");
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Not reached after cancellation, because a cancelled AsyncTask gets onCancelled
            // instead; only a finished save moves on through nextProcess.
            pbar.setVisibility(View.INVISIBLE);
            Toast.makeText(mcontext, "Finished!", Toast.LENGTH_SHORT).show();
            nextProcess();
        } //onPostExecute

    }//asyncTask

    /**
     * used in batch process if there are some images yet to be processed.
     */
    private void nextProcess() {
        // Clearing IsInitialImage makes ConvertThumbTask skip the leveling wait for every later
        // image of this run.
        appSettings.setIsInitialImage(false);

        // The finished image leaves the head of the queue.
        m_uris.remove(0);
        // A merge run loaded all images at once, so one output ends it; otherwise the next image
        // restarts the whole load, preview and convert chain.
        if(!appSettings.getIsMerge()){
            if(m_uris.size() == 0){
                finish();
            }else{
                doInitPreviewLeveling(m_uris);
            }
        }else{
            finish();
        }
    }

    /**
     * load calibration parameters from text file into the settings
     */
    private boolean loadCalibParamTxt(String filename) {
        // Reads whitespace-separated numbers and keeps the first eight; the file counts as valid
        // only with exactly eight, so seven or nine tokens leave the settings untouched and return
        // false.
        double[] calibParam = new double[50];
        int i = 0;

        try {
            FileReader fr = new FileReader(filename);
            StreamTokenizer st = new StreamTokenizer(fr);
            i = 0;
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                Log.d("pso", st.nval + " ");
                if(i < 8) {
                    calibParam[i] = st.nval;
                }
                i++;
            }
            System.out.println();
            fr.close();
        } catch (Exception e) {
            // A missing or unreadable file is only logged; the count check below then decides the
            // result.
            Log.d("pso", "calib param file error.");
        }

        if (i == 8) {
            Log.d("pso", "calib param file loaded.");
            appSettings.setCalibParam(calibParam);
            return true;
        }else{
            return false;
        }

    }

    /**
     * run calibration from calib.txt if present, otherwise load saved calibration parameters
     */
    private int loadCalibTxt() {

        // The folder is created if needed because the parameter file is written into it later.
        m_ofpath = Environment.getExternalStorageDirectory() + "/ThetaStitcher/";

        File dir = new File(m_ofpath);
        if (!dir.exists()) {
            if(dir.mkdirs()){
                Log.d("uri", "folder created");
            }

        }

        // calib.txt holds the numbers fed to the optimisation, calib_done.txt is its name after a
        // successful run, and calib_param.txt holds the eight stored parameters.
        String filename = m_ofpath + "calib.txt";
        String filename_done = m_ofpath + "calib_done.txt";
        String filename_param = m_ofpath + "calib_param.txt";

        double[] org_data = new double[400];
        double[][] calib_data;

        int i = 0;

        boolean flag = false;

        try {
            FileReader fr = new FileReader(filename);
            StreamTokenizer st = new StreamTokenizer(fr);
            i = 0;
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                Log.d("pso_data", st.nval + " ");
                org_data[i] = st.nval;
                i++;
            }

            System.out.println();

            fr.close();

            flag = true;
        } catch (Exception e) {
            Log.d("pso_data", "load calib file error.");
        }

        // Without a readable calib.txt the parameters saved by an earlier calibration are used;
        // with neither file the load reports CALIB_FILE_ERROR.
        if(!flag){
            if(loadCalibParamTxt(filename_param)){
                return CALIB_SUCCESS;
            }else{
                return CALIB_FILE_ERROR;
            }
        }

        // At most 24 values are used, reshaped into rows of four; 24 values become six rows, with
        // value j going to row j / 4, column j % 4, and values past the last whole row are dropped.
        if (i > 24) {
            i = 24;
        }
        i -= i % 4;

        calib_data = new double[i / 4][4];

        for (int j = 0; j < i; j++) {
            calib_data[j / 4][j % 4] = org_data[j];

        }

        PsoOptimization optimization = new PsoOptimization();

        flag = false;

        // Each optimisation level gets up to CalibActivity.CALIB_TRY_MAX tries. Once one try
        // succeeds, flag stays true and later levels skip their tries, so the first successful
        // level decides the result.
        for(int level = 0; level <= PsoOptimization.MAX_LEVEL; level++){
            optimization.setOptimizationLevel(level);
            int trial_count = 0;
            while(!flag && trial_count < CalibActivity.CALIB_TRY_MAX) {
                flag = optimization.execute(calib_data);
                trial_count ++;
            }
        }
        if(flag){

            //output param
            for (int j = 0; j < optimization.getOptimizedParams().length; j++) {
                Log.d("pso_result", String.valueOf(optimization.getOptimizedParams()[j]));
            }

            // Parameters are written as plain decimals separated by spaces, the format
            // loadCalibParamTxt reads back.
            try (FileWriter fw = new FileWriter(filename_param)) {
                for (int k = 0; k < optimization.getOptimizedParams().length; k++) {
                    fw.write(BigDecimal.valueOf(optimization.getOptimizedParams()[k]).toPlainString() + " ");
                }
            } catch (Exception e) {
                Log.d("pso_result", "save calib param file failed");
                return CALIB_OTHER_ERROR;
            }

            // Reading the file back both checks it and fills the settings; calib.txt is then
            // renamed to calib_done.txt so later loads reuse the parameters instead of optimising
            // again.
            if(loadCalibParamTxt(filename_param)) {
                File file = new File(filename);
                File file_bk = new File(filename_done);
                file.renameTo(file_bk);
            }else{
                return CALIB_OTHER_ERROR;
            }

        }else{
            Log.d("pso_result", "failed");
            return CALIB_OPTIMIZATION_ERROR;
        }

        return CALIB_SUCCESS;


    }

    /**
     * save image to external device
     */
    private void saveImage(String pre, String post) {
        // Two temporary paths serve as intermediate files for the encoder and the XMP step; both
        // are deleted at the end whichever branch ran.
        File me_tmp_file = CommonTool.createTempFilePath(appSettings.getSuffix());
        File me_tmp_file_exif = CommonTool.createTempFilePath(appSettings.getSuffix());

        String saveData = me_tmp_file.getPath();
        String saveDataExif = me_tmp_file_exif.getPath();

        String oPath = Environment.getExternalStorageDirectory() + "/ThetaStitcher/";

        File dir = new File(oPath);
        if (!dir.exists()) {
            if(dir.mkdirs()){
                Log.d("uri", "folder created");
            }
        }

        // The final name joins the prefix, the source name, the post argument and the settings
        // extension, inside the ThetaStitcher folder.
        String filename = oPath + pre + mThetaTool.getOrgName() + post + "." + appSettings.getSuffix();
        // Branch order matters: JPG output from a JPG or JPEG source is checked first, then any
        // DNG source, which is always written as DNG whatever the settings suffix, then JPG from
        // other sources; everything else is written directly to the final name.
        if(appSettings.getSuffix().equalsIgnoreCase("JPG") && (CommonTool.getExtension(mThetaTool.getOrgPath().getPath()).equalsIgnoreCase("JPG") || CommonTool.getExtension(mThetaTool.getOrgPath().getPath()).equalsIgnoreCase("JPEG"))) {
            mThetaTool.saveConvertedImage(saveData, jpg_q); //JPEG
            // Here the original file path goes in as the first argument, while the non-JPEG branch
            // below passes the encoded temporary file in that place.
            CommonTool.AddXmpInfo(mThetaTool.getOrgPath().getPath(), saveData, saveDataExif, filename,  mThetaTool.getOutputW(), mThetaTool.getOutputH());
            // Each branch registers the written file with the MIME type of the format it wrote.
            CommonTool.registImage(mThetaTool.getOrgName(), filename, mcontext, "image/jpeg");
        }else if(CommonTool.getExtension(mThetaTool.getOrgPath().getPath()).equalsIgnoreCase("DNG")){
            String raw_file = oPath + pre + mThetaTool.getOrgName() + post + ".DNG";
            mThetaTool.saveConvertedImage(raw_file, 0); //DNG

            CommonTool.registImage(mThetaTool.getOrgName(), raw_file, mcontext, "image/x-adobe-dng");
        }else if(appSettings.getSuffix().equalsIgnoreCase("JPG")){
            //JPG output from a non-JPEG source
            mThetaTool.saveConvertedImage(saveData, jpg_q);
            CommonTool.AddXmpInfo(saveData, saveData, saveDataExif, filename, mThetaTool.getOutputW(), mThetaTool.getOutputH());
            CommonTool.registImage(mThetaTool.getOrgName(), filename, mcontext, "image/jpeg");
        }else{
            //PNG
            mThetaTool.saveConvertedImage(filename, 0);
            CommonTool.registImage(mThetaTool.getOrgName(), filename, mcontext, "image/png");
        }
        me_tmp_file.delete();
        me_tmp_file_exif.delete();
    }

    private void checkPermissionStorage(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            continueProcess();
        } else {
            requestPermissionStorage();
        }
    }

    private void requestPermissionStorage(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( requestCode == REQUEST_PERMISSION){
            // An empty grantResults array, as when the request is interrupted, counts as denied
            // and ends the activity.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueProcess();
            } else {
                Toast.makeText(this, "Cannot proceed.", Toast.LENGTH_SHORT ).show();
                finish();
            }
        }
    }

    public void showHelp(){
        // The help page opens in whatever app handles ACTION_VIEW for its address.
        Uri uri = Uri.parse("https://stitcher-help.example/guide");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }



}
