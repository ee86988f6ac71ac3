/*
 * Lets the user mark point pairs between the two lens images of a picture and turns them into
 * calibration parameters saved on external storage. A tutorial screen comes first; its OK button
 * swaps in the calibration layout, copies the picture from the intent URI to a temporary JPG and
 * hands it to CalibSurfaceView. With enough pairs, the done button reshapes the flat results into
 * rows of four and starts PsoTask, which runs PsoOptimization off the UI thread while the buttons
 * are disabled. On success the optimized parameters go to calib_param.txt and the activity
 * finishes with RESULT_OK; otherwise a toast asks the user to revise the points.
 */
package com.lanrefen.thetastitcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrefen.pso.PsoOptimization;
import com.lanrefen.tools.CommonTool;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;

public class CalibActivity extends AppCompatActivity  {

	ImageButton btn_del,btn_save,btn_add;
	private ProgressBar pbar_c;

	private Context mcontext;
	private Uri m_uri;

	private CalibSurfaceView csview;

	private String calib_path,calib_path_rn,param_path;
	PsoTask pst;
	/**
	 * Number of execute attempts allowed per optimization level.
	 */
	public static int CALIB_TRY_MAX = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mcontext = this;
		Intent intent = getIntent();
		// showCalibGui later copies the picture from this URI, so it must be present in the
		// launching intent.
		m_uri = intent.getParcelableExtra("uri");

		setContentView(R.layout.calib_tutorial);

		Button btn_o=(Button)findViewById(R.id.btn_ok);

		btn_o.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showCalibGui();
			}
		});

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// doInBackground checks isCancelled after each execute call and returns early, and a
		// cancelled AsyncTask runs onCancelled instead of onPostExecute, so nothing is saved.
		if(pst!=null){
			pst.cancel(true);
			pst = null;
		}
	}

	private void showCalibGui(){

		setContentView(R.layout.calib);

		Log.d("test","init");

		pbar_c = (ProgressBar) findViewById(R.id.progressBar2);
		csview = (CalibSurfaceView) findViewById(R.id.csurfaceView);
		btn_add = (ImageButton)findViewById(R.id.btn_add);
		btn_del=(ImageButton)findViewById(R.id.btn_revert);
		btn_save=(ImageButton)findViewById(R.id.btn_done);

		pbar_c.setVisibility(View.VISIBLE);

		// The copy runs on the UI thread before the view loads it as its background.
		File bmpimg = CommonTool.tmpSaveFile(m_uri, mcontext,"JPG");

		csview.setBGFile(bmpimg);

		pbar_c.setVisibility(View.INVISIBLE);

		btn_add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				csview.setAdd();
				updateGui();
			}
		});

		btn_del.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				csview.setDelete();
				updateGui();
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){

				// Below MIN_CORRESPONDENCE pairs nothing runs and only a toast is shown.
				if(csview.getNumOfCorrespondence() >= CalibSurfaceView.MIN_CORRESPONDENCE){
					double[] results = csview.getResult();

					execPso(results);

				}else{
					Toast.makeText(mcontext,"Minimum # of pair is 3",Toast.LENGTH_SHORT).show();
				}

			}
		});

		updateGui();

	}

	// ------------------------------------------------------------
	// window parameters
	// ------------------------------------------------------------


	private void enGui(boolean en){
		btn_del.setEnabled(en);
		btn_add.setEnabled(en);
		btn_save.setEnabled(en);
	}

	private void updateGui(){

		// Hides delete when there are no pairs and add at MAX_CORRESPONDENCE pairs, each with a
		// hint toast.
		int n = csview.getNumOfCorrespondence();

		// delete button

		if(n==0){

			btn_del.setVisibility(View.INVISIBLE);
			Toast.makeText(mcontext,"Find corresponding points\nbetween images",Toast.LENGTH_LONG).show();
		}
		else{
			btn_del.setVisibility(View.VISIBLE);
		}

		// add button

		if(n==CalibSurfaceView.MAX_CORRESPONDENCE){
			btn_add.setVisibility(View.INVISIBLE);
			Toast.makeText(mcontext,"Maximum # of pair is 6",Toast.LENGTH_SHORT).show();
		}else{
			btn_add.setVisibility(View.VISIBLE);
		}

	}

	// ------------------------------------------------------------
	// save points
	// ------------------------------------------------------------

	private void savePoints(double[] results){

		// Writes the raw point values to calib.txt, space-separated in plain decimal, creating the
		// folder if needed; a write failure is only logged.
		String fol_name = Environment.getExternalStorageDirectory()+"/ThetaStitcher/";

		File folder = new File(fol_name);
		if(!folder.exists()){
			if(folder.mkdirs())Log.d("calib","folder created");
		}

		calib_path = fol_name + "calib.txt";
		calib_path_rn = fol_name + "calib_done.txt";
		param_path = fol_name + "calib_param.txt";

		try (FileWriter fw = new FileWriter(calib_path)) {

			for(int i=0;i<results.length;i++) {
				fw.write(BigDecimal.valueOf(results[i]).toPlainString() + " ");
			}

		} catch (Exception e) {
			Log.d("calib_result","save calib file failed");
		}

	}

	// ------------------------------------------------------------
	// execution PSO calculation background
	// ------------------------------------------------------------

	private void execPso(double[] results){

		// Each pair takes four consecutive values in the order front y, front x, back y, back x;
		// e.g. index 5 lands in row 1, column 1, and 12 values give 3 rows.
		// CustomFunction.setCorrespondences swaps each y,x back to x,y.
		double[][] result_points = new double[results.length/4][4];
		for(int i=0;i<results.length;i++){
			result_points[i/4][i%4] = results[i];		//fy,fx,by,bx
		}

		pst = new PsoTask();

		pst.execute(result_points);

	}

	private void execPso_old(double[] results){

		// Runs the optimization synchronously on the calling thread, up to CALIB_TRY_MAX attempts
		// at level 0 only, and keeps no result.
		PsoOptimization tp = new PsoOptimization();

		double[][] result_points = new double[results.length/4][4];
		for(int i=0;i<results.length;i++){
			result_points[i/4][i%4] = results[i];		//fy,fx,by,bx
		}

		boolean rr=false;
		int cnt=0;

		pbar_c.setVisibility(View.VISIBLE);

		while(!rr && cnt<CALIB_TRY_MAX){			//3 times max
			rr = tp.execute(result_points);
			cnt++;
		}

		pbar_c.setVisibility(View.INVISIBLE);

	}

	private void finishPso(boolean rr,PsoOptimization tp){

		String fol_name = Environment.getExternalStorageDirectory()+"/ThetaStitcher/";

		// The folder is not created here; if it is missing the write fails, the user is told and
		// stays.
		param_path = fol_name + "calib_param.txt";

		if(rr){

			// Each parameter is logged and then written space-separated in plain decimal, the same
			// format savePoints uses for points.
			for(int i=0;i<tp.getOptimizedParams().length;i++)Log.d("pso_result",String.valueOf(tp.getOptimizedParams()[i]));

			try (FileWriter fw = new FileWriter(param_path)) {

				for(int i=0;i<tp.getOptimizedParams().length;i++) {
					fw.write(BigDecimal.valueOf(tp.getOptimizedParams()[i]).toPlainString() + " ");
				}

			} catch (Exception e) {
				Log.d("pso_result","save calib param file failed");
				Toast.makeText(mcontext,"Calibration failed",Toast.LENGTH_LONG).show();
				return;
			}

			// Reached only after the file write succeeded.
			exitActivitySuccess();

		}
		else{

			Log.d("pso_result","failed");

			Toast.makeText(mcontext,"Calibration failed\nRevise points",Toast.LENGTH_LONG).show();

		}

	}

	private class PsoTask extends AsyncTask<double[][],Integer,Integer> {

		/**
		 * Kept as a field so onPostExecute can pass the same instance, which holds the best
		 * parameters, to finishPso.
		 */
		PsoOptimization optimization;

		@Override
		protected void onPreExecute() {
			enGui(false);
			pbar_c.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(double[][]... results) {

			int state = 0;

			optimization = new PsoOptimization();

			boolean rr=false;
			int cnt;

			// Levels run from 0 to MAX_LEVEL on one instance, and rr carries over, so after a
			// success the later while loops are skipped. Example: if level 0 fails three times,
			// level 1 gets up to three more tries, six in total.
			for(int m=0;m<=PsoOptimization.MAX_LEVEL;m++) {
				optimization.setOptimizationLevel(m);
				cnt = 0;
				while (!rr && cnt < CALIB_TRY_MAX) {
					rr = optimization.execute(results[0]);
					cnt++;
					// cancel flag
					if (isCancelled()) {
						state = -1;
						return(state);
					}
				}
			}

			// 1 means success and 0 failure; -1 is returned only on cancellation.
			state = rr?(1):(0);

			return(state);
		}

		@Override
		protected void onPostExecute(Integer result) {
			pbar_c.setVisibility(View.INVISIBLE);
			enGui(true);		//re-enable button

			// Buttons are re-enabled first so the user can revise points after a failure.
			if(result!=-1)finishPso(result>0,optimization);

		}

	}

	// ------------------------------------------------------------
	// successfully exit activity
	// ------------------------------------------------------------

	private void exitActivitySuccess(){

		Intent data = new Intent();
		// Reports success to the caller through the calib_success extra on the result intent.
		data.putExtra("calib_success",true);
		setResult(RESULT_OK,data);
		finish();

	}

}
