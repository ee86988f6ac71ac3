/*
 * Reads camera pitch and roll for an image file and returns them through a two-element array.
 * ParserFromPath is the entry point: for JPEG input it parses the EXIF image description for
 * THETA_PITCH and THETA_ROLL tokens into the mpitch and mroll fields, then copies those fields
 * out. FileMakernoteParser takes a second route, scanning raw bytes with indexOf for a fixed
 * marker, deriving both angles from rational values at an offset read after it, and filtering them
 * with isValidAngle.
 */
package com.lanrefen.tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

public class ThetaExifReader {
	
	/**
	 * Both start at 0 and keep their last parsed values, so reusing an instance on a file with no
	 * angle data returns the previous file's angles.
	 */
	private float mpitch = 0f;
	private float mroll = 0f;
	private boolean m_is_jpg = true;

	public void ParserFromPath(String path, float angle[], boolean is_jpg) {
		m_is_jpg = is_jpg;
		// The stream is opened only to confirm the file can be opened; the metadata parser
		// reopens it by path, and on failure the current field values are returned unchanged.
		try (InputStream input = new FileInputStream(path)) {
			if (m_is_jpg) FileImageDescriptionParser(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		angle[0] = mpitch;
		angle[1] = mroll;

	}

	/**
	 * Returns the first index where dest starts inside org, or -1; e.g. org {1,2,3,2,3} with dest
	 * {2,3} gives 1. Empty arrays or a dest longer than org give -1.
	 */
	public int indexOf(byte[] org, byte[] dest) {
		if (org == null || dest == null) {
			throw new IllegalArgumentException("`org` or `dest` is null.");
		}

		if (org.length == 0 || dest.length == 0 || org.length < dest.length) {
			return -1;
		}

		byte first = dest[0];

		int last = org.length - dest.length + 1;
		for (int i = 0; i < last; i++) {
			if (org[i] != first)
				continue;

			for (int j = 0; j < dest.length; j++) {
				if (org[i + j] != dest[j])
					break;

				if (j == dest.length - 1)
					return i;
			}
		}

		return -1;
	}

	private boolean FileImageDescriptionParser(String inpath) {
		ImageMetadata metadata;
		try {
			Log.d("exif_scan", "beginning of exif update");
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("STRICT", Boolean.FALSE);
			metadata = Imaging.getMetadata(new File(inpath), params);
			Log.d("exif_scan", "get exif metadata");
			final JpegImageMetadata jpegMetadata = metadata instanceof JpegImageMetadata ? (JpegImageMetadata) metadata : null;
			if (null != jpegMetadata) {
				jpegMetadata.getExif();
				Log.d("exif_scan", "exif jpegmetadata");
				final TiffField imageDescription = jpegMetadata
						.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION);
				if (imageDescription == null) {
					return false;
				}
				Log.d("exif_scan",
						"exif image_description: "
								+ imageDescription.getStringValue());
				// the description holds space separated KEY=VALUE pairs
				String[] pairs = imageDescription.getStringValue().split(" ");
				// Unknown keys are ignored and a repeated key keeps its last value; e.g.
				// "THETA_PITCH=1.5 THETA_ROLL=-2" leaves mpitch 1.5 and mroll -2.
				for (int i = 0; i < pairs.length; i++) {
					String[] pair = pairs[i].split("=");
					if (pair[0].equals("THETA_PITCH")) {
						mpitch = Float.parseFloat(pair[1]);
					}
					if (pair[0].equals("THETA_ROLL")) {
						mroll = Float.parseFloat(pair[1]);
					}
				}
				return true;
			}
			return false;
		} catch (ImageReadException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			Log.d("exif_scan", "metadata reading error: " + e);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("exif_scan", "file reading error: " + e);
			return false;
		}
	}
	
	private boolean FileMakernoteParser(InputStream file_is) {
		try {
			int MAX_FILE_SIZE = 1000000;
			byte raw_data[] = new byte[MAX_FILE_SIZE];
			// A single read fills at most 1,000,000 bytes, so the marker and the angle data must
			// lie in that prefix.
			file_is.read(raw_data);

			byte exif_flag[] = new byte[] { 0x0, 0x3, 0x0, 0xa, 0x0, 0x0, 0x0,
					0x2 };
			int pos = indexOf(raw_data, exif_flag);
			if (pos == -1)
				return false;
			int ofst = 0;
			for (int i = 0; i < 4; i++)
				ofst = (ofst << 8) + (0xff & raw_data[pos + exif_flag.length
						+ i]);
			if (m_is_jpg)
				ofst += 12;

			Log.d("exif scan", "pos = " + (pos + exif_flag.length) + " ofs = "
					+ ofst);
			int x_a = 0, y_a = 0;
			int x_b = 0, y_b = 0;
			// Each axis is two big-endian signed 32-bit integers, numerator then denominator, with
			// the y pair eight bytes after the x pair.
			for (int i = 0; i < 4; i++) {
				x_a = (x_a << 8) + (0xff & raw_data[ofst + i]);
				y_a = (y_a << 8) + (0xff & raw_data[ofst + 8 + i]);
			}
			for (int i = 4; i < 8; i++) {
				x_b = (x_b << 8) + (0xff & raw_data[ofst + i]);
				y_b = (y_b << 8) + (0xff & raw_data[ofst + 8 + i]);
			}

			// Float division, so e.g. 30 over 10 gives 3.0, while a zero denominator gives
			// infinity or NaN, which isValidAngle rejects.
			float zenith_x = (float) x_a / x_b;
			float zenith_y = (float) y_a / y_b;
			Log.d("exif scan", " x_a = " + x_a + " x_b = " + x_b
					+ " zenith_x = " + zenith_x);
			Log.d("exif scan", " y_a = " + y_a + " y_b = " + y_b
					+ " zenith_y = " + zenith_y);

			// If either ratio is out of range both angles are cleared, so a partial result is
			// never kept.
			if (!(isValidAngle(zenith_y) && isValidAngle(zenith_x))) {
				mpitch = 0f;
				mroll = 0f;
				return false;
			}

			mpitch = zenith_y;
			mroll = zenith_x;

			return true;
		} catch (Exception e) {
			Log.d("exif scan", "error occured.");
			return false;
		}
	}

	private boolean isValidAngle(float arg) {
		// Exclusive bounds: -720 and 720 fail, as do NaN and infinities.
		return (-720f < arg && arg < 720f);
	}
}
