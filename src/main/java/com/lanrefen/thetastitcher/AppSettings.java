/*
 * Holds per-session stitching options as instance fields with plain accessors, plus static
 * defaults shared by every instance. A few methods derive values: the output suffix from the
 * lossless flag, a distance label from the stitch level, and whether EXIF is ignored from the
 * auto-stitch and initial-image flags. setCalibParam copies up to eight calibration values into a
 * fixed array that getCalibParam hands out directly.
 */
package com.lanrefen.thetastitcher;

// application settings

public class AppSettings {

	// version

	private static boolean isPro;
	/**
	 * isPro is declared above, is never assigned in this class and is still false when this
	 * initializer runs, so the default quality is 95.
	 */
	private static int jpg_q_default = (isPro)?(100):(95);
	private static boolean m_lossless_default = false;
	private static boolean m_depurple_default = false;
	private static int m_stitch_level_default = 3;

	// main parameters

	private int m_total_image_num;
	/**
	 * Eight slots match the eight optimized calibration values.
	 */
	private double[] m_calib_param = new double[8];
	private boolean m_fine = false;
	private boolean m_lossless = false;
	private boolean m_depurple = false;
	private boolean m_auto_stitch = false;
	/**
	 * Starting true makes getIsExifIgnored return false until this flag or auto-stitch is cleared.
	 */
	private boolean m_init = true;
	private boolean m_merge = false;
	private int m_stitch_level = 3;

	// sub parameters for exif

	private boolean m_is_exif_zero = false;

	// constructor

	public AppSettings(){
	}

	// -----------------------------------------------
	// getter/setters
	// -----------------------------------------------

	// image data count,image data

	public void setTotalImageNum(int tim){
		m_total_image_num = tim;
	}

	public int getTotalImageNum(){
		return m_total_image_num;
	}

	// version

	public static boolean getIsPro(){
		return isPro;
	}

	// valid demo

	public static boolean getIsValidDemo(){
		return(false);
	}

	// JPEG default quality

	public static int getJpegCompDefault(){return jpg_q_default;}

	// lossless

	public void setLossless(boolean t){m_lossless = t;}
	public boolean getLossless(){return m_lossless;}
	public boolean getLosslessDefault(){return m_lossless_default;}

	// de-purple

	public void setDePurple(boolean d){m_depurple = d;}
	public boolean getDePurple(){return m_depurple;}
	public boolean getDePurpleDefault(){return m_depurple_default;}

	// auto-stitch

	public boolean getAutoStitch(){return m_auto_stitch;}
	public void setAutoStitch(boolean a){m_auto_stitch = a;}

	public boolean getIsInitialImage(){return m_init;}
	public void setIsInitialImage(boolean ii){m_init = ii;}

	// stitch level

	public int getStitchLevel(){return m_stitch_level;}
	public void setStitchLevel(int m){m_stitch_level = m;}
	public int getStitchLevelDefault(){return m_stitch_level_default;}

	public String getStitchTxt(){
		String txt = "auto";

		// Levels 0 to 2 map to distance labels; any other value, including the default 3, keeps
		// "auto".
		switch(m_stitch_level){
			case 0:txt = "1-2m";break;
			case 1:txt = "2-3m";break;
			case 2:txt = "5m-";break;
		}

		return txt;
	}

	// suffix

	public String getSuffix() {
		String suffix = "JPG";

		// Lossless output is written as PNG.
		if (m_lossless)
			suffix = "PNG";

		return suffix;
	}

	// PSO finetune

	public void setCalibParam(double[] param) {
		// Values past index 7 are dropped, and a shorter array overwrites only its leading slots,
		// keeping older values in the rest; e.g. a 10-element array fills slots 0 to 7 and ignores
		// 8 and 9.
		int len = param.length;

		for (int i=0;i<len;i++){
			if(i<8)m_calib_param[i] = param[i];
		}
	}

	public void setIsFinetune(boolean f){
		m_fine = f;
	}

	public boolean getIsFinetune(){
		return(m_fine);
	}

	// EXIF ignoring action

	public boolean getIsExifIgnored(){
		// EXIF is ignored only when both auto-stitch and initial-image are off; e.g. auto off and
		// initial on gives false.
		return(!(getAutoStitch() || getIsInitialImage()));
	}

    	public void setIsExifZero(boolean e){
        	m_is_exif_zero = e;
    	}

    	public boolean getIsExifZero(){
        	return(m_is_exif_zero);
    	}

	// PSO parameter

	public double[] getCalibParam(){
		// Returns the internal array itself, so caller changes show up in these settings.
		return m_calib_param;
	}

	// STITCH and MERGE

	public void setIsMerge(boolean en){m_merge = en;}
	public boolean getIsMerge(){return(m_merge);}

}
