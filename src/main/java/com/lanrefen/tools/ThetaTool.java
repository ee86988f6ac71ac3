/*
 * Drives a native image-processing library for one image at a time while keeping the Java-side
 * state its calls need. A load call hands the file to the native loader, picks tuning values
 * through setAdaptiveLevel and setLevel, and builds m_xmp_matrix from EXIF pitch and roll combined
 * with a user rotation. The exec methods then pass that matrix and the tuning values to native
 * conversion, alignment, color correction and blending; saveConvertedImage writes the result and
 * close deletes the loaded file. Because the exec methods read fields set during loading, a load
 * must come first.
 */
package com.lanrefen.tools;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.util.Log;

import java.io.File;

public class ThetaTool {
	/**
	 * Column-major 4x4 in android.opengl.Matrix layout, starting as identity; setUserMatrix
	 * multiplies new rotations onto it, so it accumulates until resetUiMatrix restores identity.
	 */
	private float[] m_ui_matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Stays all zeros until setUserMatrix first runs, which a load with skip_ori set never
	 * triggers.
	 */
	private float[] m_xmp_matrix = new float[16];
	private double[] m_calib_param = new double[8];

	private File m_ifile;
	private String m_org_name;
	/**
	 * Degrees, as Matrix.setRotateM expects; loadExif fills them and the roi_on branch zeroes
	 * them.
	 */
	private float m_pitch = 0f;
	private float m_roll = 0f;

	//アルゴリズムのパラメータ
	private int m_max_disparity = 50;
	/**
	 * These defaults match setLevel's default disparity branch and its color case 2, and are
	 * overwritten by every load.
	 */
	private int m_min_disparity = -10;
	private boolean m_enable_refine = true;
	private float m_max_color_gain = 1.3f;
	private boolean m_enable_color = true;
	private int m_max_opticalflow = 10;
	private boolean m_is_demo = false;
	private boolean m_is_dng = false;

	private int m_mode;

	private static int MODE_BASIC = 0;
	public static int LOAD_FAILED = -1;
	public static int LOAD_SUCCESS = 1;
	public static int LOAD_SUCCESS_16BIT = 2;
	public static int LOAD_SUCCESS_DNG = 3;

	public int loadImage( File image_file, String org_name, boolean is_dng,boolean is_licensed, boolean skip_ori, boolean roi_on) {
		// Any unlicensed image is flagged demo here, and the flag reaches calcBlendImage.
		m_is_demo = !is_licensed;
		m_is_dng = is_dng;
		m_ifile = image_file;
		m_org_name = org_name;
		m_mode = MODE_BASIC;

		int adaptive_level = 1;
		// m_is_dng must already be set because setAdaptiveLevel reads it; level 1 yields max
		// disparity 7, min 5, optical flow 3 and color gain 1.3, or 1.05 for DNG.
		setAdaptiveLevel(adaptive_level);

		int result = loadConvertImage(m_ifile.getPath(), m_is_dng);
		// With skip_ori set both matrices keep what the previous load left; otherwise the UI
		// matrix is reset first so the -90 degree x rotation does not stack on an old one.
		if (!skip_ori) {
			if (!roi_on) {
				resetUiMatrix();
				loadExif(m_is_dng);
				setUserMatrix(0, -90, 0);
			} else {
				resetUiMatrix();
				m_pitch = 0;
				m_roll = 0;
				setUserMatrix(0, -90, 0);
			}
		}
		// Native codes 0, 1 and 2 map to the success constants; any other code, e.g. -1, gives
		// LOAD_FAILED.
		switch (result) {
		case 0:
			return LOAD_SUCCESS;
		case 1:
			return LOAD_SUCCESS_16BIT;
		case 2:
			return LOAD_SUCCESS_DNG;
		default:
			return LOAD_FAILED;
		}
	}

	public void setAdaptiveLevel(int level) {
		int color_level = 2;
		int recur_level = 3;
		if (m_is_dng) color_level = 1;
		// Levels 0 to 2 pass through; any other, including negatives, becomes 3, which setLevel
		// handles in its default branch.
		switch (level) {
			case(0):
				recur_level = 0;
				break;
			case(1):
				recur_level = 1;
				break;
			case(2):
				recur_level = 2;
				break;
			default:
				recur_level = 3;
		}
		setLevel(recur_level, color_level);
	}
	
	private void resetUiMatrix() {
		for (int i = 0; i < 16; i++) {
			m_ui_matrix[i] = 0;
			if (i == 0 || i == 5 || i == 10 || i == 15) m_ui_matrix[i] = 1;
		}
	}
	
	
	
	public String getOrgName() {
		return m_org_name;
	}

	public File getOrgPath() {
		return m_ifile;
	}

	public int getOutputH() {
		return getOutputHeight();
	}

	public int getOutputW() {
		return getOutputWidth();
	}

	private Float string2float(String str) {
		int result = 0;
		for (int i = str.length() - 1; i >= 0; i--) {
			result = (result << 8) + Integer.parseInt(str);
		}
		return Float.intBitsToFloat(result);
	}

	// exif関連
	private void loadExif(boolean is_dng) {

		float[] pose = new float[2];
		ThetaExifReader etr = new ThetaExifReader();
		Log.d("exif", "loading exif");
		// For DNG the reader is told the file is not JPEG, so it parses nothing and both angles
		// stay 0.
		etr.ParserFromPath(m_ifile.getPath(),pose, !is_dng);
		m_pitch = pose[0];
		m_roll = -pose[1];

		Log.d("pose", "pitch " + Float.toString(m_pitch) + "   roll "
				+ Float.toString(m_roll));
	}
	
   public void setCalibParam(double[] param) {
	   // At most eight values fit m_calib_param. The native setter runs after each copy, so the
	   // last call carries every value, and an empty array never reaches native code.
	   for (int i = 0; i < param.length; i++) {
		   m_calib_param[i] = param[i];
		   Log.d("calib", String.valueOf(m_calib_param[i]));
		   setCalibParams(m_calib_param);
	   }
   }
	
	
	public void setUserMatrix(float erotx, float eroty, float erotz) {
		float[] tmp_mat = new float[16];
		// The user rotation is -erotx about y, then eroty about x, then erotz about -z,
		// premultiplied onto the accumulated UI matrix.
		Matrix.setRotateM(tmp_mat, 0, -erotx, 0, 1, 0);
		Matrix.rotateM(tmp_mat, 0, eroty, 1, 0, 0);
		Matrix.rotateM(tmp_mat, 0, erotz, 0, 0, -1);
		Matrix.multiplyMM(m_ui_matrix, 0, tmp_mat, 0, m_ui_matrix.clone(), 0);

		// The pose is pitch about x then roll about y, and the final matrix is the UI rotation
		// times this pose.
		Matrix.setRotateM(m_xmp_matrix, 0, m_pitch, 1, 0, 0);
		Matrix.rotateM(m_xmp_matrix, 0, m_roll, 0, 1, 0);

		Matrix.multiplyMM(m_xmp_matrix, 0, m_ui_matrix, 0, m_xmp_matrix.clone(), 0);
	}
	
	public void setUserMatrixMiSphere(float erotx, float eroty, float erotz) {
		float[] tmp_mat = new float[16];
		Matrix.setRotateM(tmp_mat, 0, -erotx, 0, 1, 0);
		Matrix.rotateM(tmp_mat, 0, eroty, 1, 0, 0);
		Matrix.rotateM(tmp_mat, 0, erotz, 0, 0, -1);
		Matrix.multiplyMM(m_ui_matrix, 0, tmp_mat, 0, m_ui_matrix.clone(), 0);

		// Differs from setUserMatrix only in applying roll about y before pitch about x.
		Matrix.setRotateM(m_xmp_matrix, 0, m_roll, 0, 1, 0);
		Matrix.rotateM(m_xmp_matrix, 0, m_pitch, 1, 0, 0);

		Matrix.multiplyMM(m_xmp_matrix, 0, m_ui_matrix, 0, m_xmp_matrix.clone(), 0);
	}

	/**
	 * Refine stays on in every branch; disparity bounds shrink from 14/12 at level 0 to 0/0 at
	 * level 2, and optical flow is 100 only in the default. level_c runs from gain 1.0 with color
	 * off at 0 up to 2.0 above 3.
	 */
	private void setLevel(int level, int level_c) {
		switch (level) {
		case 0:
			m_max_disparity = 14;
			m_min_disparity = 12;
			m_enable_refine = true;
			m_max_opticalflow = 3;
			break;
		case 1:
			m_max_disparity = 7;
			m_min_disparity = 5;
			m_enable_refine = true;
			m_max_opticalflow = 3;
			break;
		case 2:
			m_max_disparity = 0;
			m_min_disparity = 0;
			m_enable_refine = true;
			m_max_opticalflow = 3;
			break;

		default:
			m_max_disparity = 50;
			m_min_disparity = -10;
			m_enable_refine = true;
			m_max_opticalflow = 100;
			break;
		}
		switch (level_c) {
		case 0:
			m_max_color_gain = 1.0f;
			m_enable_color = false;
			break;
		case 1:
			m_max_color_gain = 1.05f;
			m_enable_color = true;
			break;
		case 2:
			m_max_color_gain = 1.3f;
			m_enable_color = true;
			break;
		case 3:
			m_max_color_gain = 1.6f;
			m_enable_color = true;
			break;

		default:
			m_max_color_gain = 2.0f;
			m_enable_color = true;
			break;
		}
	}

	public Bitmap getThumbnailBitmap() {

		int[] thumbnail = getThumbnail();
		int w = getThumbnailWidth();
		int h = getThumbnailHeight();
		Log.d("ndk_lib", "width=" + String.valueOf(w));
		// The native pixel array must hold at least w times h ARGB values for createBitmap to
		// accept it.
		return Bitmap.createBitmap(thumbnail, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public void execDePurpleImageInit() {
		dePurpleImageInit();
	}
	
	public void execDePurpleEeach(int part, int parts) {
		dePurpleImageEach(part, parts);
	}
	
	public void execDePurplePost() {
		dePurpleImagePost();
	}
	
	public void execConvertImage(int part, int parts, boolean is_preview) {
		Log.d("ndk_lib", "thumb is " + String.valueOf(is_preview));
		if (m_mode == MODE_BASIC) {
			Log.d("ndk_lib", "convert basic start.");
			calcConvertedImage(part, parts, m_xmp_matrix, is_preview);
		}
		Log.d("ndk_lib", "convert done.");
	}
	
	public void execLevelImage(int part, int parts, boolean is_preview){
		Log.d("ndk_lib", "thumb is " + String.valueOf(is_preview));
		if (m_mode == MODE_BASIC) {
		Log.d("ndk_lib", "convert basic start.");
		calcLevelImage(part, parts, m_xmp_matrix, is_preview);
	}
	Log.d("ndk_lib", "convert done.");
	
	}
	
	public void execAlignImage() {
		if (m_mode == MODE_BASIC) {
			Log.d("ndk_lib", "align start.");
			// Each step runs only when setLevel enabled it, using its disparity bounds and gain.
			if (m_enable_refine) calcAlignImageGlobal(m_max_disparity, m_min_disparity);
			if (m_enable_color) colorCorrection(m_max_color_gain);
			Log.d("ndk_lib", "fine align start." + m_max_color_gain);
		}
		Log.d("ndk_lib", "align done.");
	}
	
	public void execAlignImageFine() {
		if (m_mode == MODE_BASIC) {
			Log.d("ndk_lib", "fine align start.");
			// Fine alignment uses the optical-flow limit; blending always runs and receives the
			// demo flag.
			if (m_enable_refine) calcAlignImageFine(m_max_opticalflow);
			Log.d("ndk_lib", "blend start.");
			calcBlendImage(m_is_demo);
		}
		Log.d("ndk_lib", "align done.");
	}
	
	public void saveConvertedImage(String save_path, int image_type) {
    	writeImage(save_path, image_type);
	}
	
	public void close() {
		if (m_mode == MODE_BASIC) {
			File org_file = getOrgPath();
			// Removes the file handed to the last load call, not any output written by
			// saveConvertedImage.
			org_file.delete();
		}
	}
	
	public int loadImages(File image_file, String org_name, boolean is_dng,boolean is_licensed, boolean skip_ori, boolean roi_on, int mode) {
		// Only an unlicensed DNG is flagged demo here; mode goes to the native loader, and the
		// remaining steps match loadImage.
		m_is_demo = (is_dng && !is_licensed);
		m_is_dng = is_dng;
		m_ifile = image_file;
		m_org_name = org_name;
		m_mode = MODE_BASIC;

		int adaptive_level = 1;
		setAdaptiveLevel(adaptive_level);

		int result = loadConvertImages(m_ifile.getPath(), m_is_dng, mode);
		if (!skip_ori) {
			if (!roi_on) {
				resetUiMatrix();
				loadExif(m_is_dng);
				setUserMatrix(0, -90, 0);
			} else {
				resetUiMatrix();
				m_pitch = 0;
				m_roll = 0;
				setUserMatrix(0, -90, 0);
			}
		}
		switch (result) {
		case 0:
			return LOAD_SUCCESS;
		case 1:
			return LOAD_SUCCESS_16BIT;
		case 2:
			return LOAD_SUCCESS_DNG;
		default:
			return LOAD_FAILED;
		}
	}
	
	static {
		// Loads native-lib when the class is first initialized; every native method below depends
		// on it.
		System.loadLibrary("native-lib");
	}

    /**
     * is_bayer receives m_is_dng from the load methods.
     */
    private native int loadConvertImage(String inpath,boolean is_bayer);
    private native int loadConvertImages(String inpath,boolean is_bayer, int mode);
    private native void setCalibParams(double[] calib_params);
    private native void calcConvertedImage(int part, int parts, float XMP_matrix[],boolean is_preview);
	private native void calcLevelImage(int part, int parts, float XMP_matrix[],boolean is_preview);
    private native void calcAlignImageFine(int max_optical_flow_size);
    private native void calcDebugBlendImage();
    private native void calcBlendImage(boolean is_demo);
    private native void colorCorrection(float max_color_gain);
    private native void calcAlignImageGlobal(int max_disparity, int min_disparity);
    private native void writeImage(String outpath, int file_type);
    private native int[] getThumbnail();
    private native int getThumbnailWidth();
    private native int getThumbnailHeight();
    private native void dePurpleImageInit();
    private native void dePurpleImageEach(int part, int parts);
    private native void dePurpleImagePost();
    
    private native int getOutputHeight();
    private native int getOutputWidth();
    
}
