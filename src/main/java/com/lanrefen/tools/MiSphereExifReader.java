/*
 * Reads a camera orientation from a fixed binary record in an image file and reports it as pitch
 * and roll in degrees. ParserFromPath streams the file into FileParser. FileParser uses indexOf to
 * find a marker and follows a little-endian offset to nine floats forming a 3x3 rotation matrix,
 * which MatToEuler and convertToDegrees turn into angles. Results pass through mpitch and mroll,
 * which persist on the instance, so a failed parse hands back the previous values, or 0 on a fresh
 * reader. Angles rejected by isValidAngle reset both values to 0.
 */
package com.lanrefen.tools;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MiSphereExifReader {
    /**
     * Changed only by a parse that gets through to the end; ParserFromPath copies them out after
     * every call.
     */
    private float mpitch=0;
    private float mroll=0;
    /**
     * pitch_roll needs at least two elements: index 0 gets pitch and index 1 gets roll. Open and
     * read errors are printed, and the stored fields are still copied out.
     */
    public void ParserFromPath(String file_path, float[] pitch_roll, boolean is_new_fw){
        //
        //if new fw, skip a long range of the file before searching the data.
        //
        try {
            InputStream inputStream = new FileInputStream(file_path);
            FileParser(inputStream, is_new_fw);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pitch_roll[0] = mpitch;
        pitch_roll[1] = mroll;
    }
    /**
     * Plain search for the first occurrence of dest in org, trying every start from 0 to
     * org.length - dest.length. Example: org {1,2,3,2,3} and dest {2,3} give 1. An empty array, or
     * a dest longer than org, gives -1; null throws.
     */
    public int indexOf(byte[] org, byte[] dest) {
        if (org == null || dest == null) {
            throw new IllegalArgumentException("`org` or `dest` is null.");
        }

        if (org.length == 0 || dest.length == 0) {
            return -1;
        }

        if (org.length < dest.length) {
            return -1;
        }

        for (int i = 0, limit = org.length - dest.length + 1; i < limit; i++) {
            for (int j = 0; j < dest.length; j++) {
                if (org[i + j] != dest[j]) {
                    break;
                }

                if (j == dest.length - 1) {
                    return i;
                }
            }
        }

        return -1;
    }
    private void FileParser(InputStream inputStream, boolean is_new_fw){
        byte[] readChars;
        byte[] target;
        int pos = 0,offset = 0,skip = 0;

        // With is_new_fw the reader skips 47775744 bytes and scans a 10,000,000-byte window;
        // otherwise it scans only the first 1,000,000 bytes. skip is kept so the file offset can
        // be turned into a buffer index later.
        try {if (is_new_fw){
            readChars = new byte[10000000];
            skip = 47775744;
            inputStream.skip(skip);
        } else {
            readChars = new byte[1000000];
        }

            inputStream.read(readChars);
            target = new byte[]{(byte)0x86,(byte)0x92,0x07,0x00,0x24,0x00,0x00,0x00};
            pos = indexOf(readChars,target);
            Log.d("exif", "pos = " + Integer.toString(pos));
            if (0>pos){
                return;
            }
            // The offset follows the 8-byte marker as a little-endian 32-bit value: the bytes 10
            // 00 00 00 give 16.
            pos = pos+8;
            for(int i=3;0<=i;--i){
                offset = offset*256 + (readChars[pos+i] & 0xFF);
                Log.d("exif", "ch = " + Integer.toString(readChars[pos+i] & 0xFF));
            }
            if (!is_new_fw){
                offset = offset+12;
            }
            Log.d("exif", "offset = " + Integer.toString(offset));
            // offset is counted from the file start, the buffer starts after the skipped range.
            int pos2 = offset - skip;
            // Nine little-endian floats at pos2 fill the matrix row by row as pose[3*r + c].
            // Example: offset 47,800,000 with is_new_fw gives pos2 = 24,256.
            float[] pose ={0,0,0,0,0,0,0,0,0};
            for(int i=0;i<9;++i){
                int val_int=0;
                for(int j=3;0<=j;--j){
                    Log.d("pose", "val = " + (readChars[pos2+j+i*4]&0xFF));
                    val_int = val_int*256+(readChars[pos2+j+i*4]&0xFF);
                }
                pose[i] = Float.intBitsToFloat(val_int);
            }
            float[] euler = MatToEuler(pose);
            convertToDegrees(euler);
            for (int i=0;i<3;++i){
                Log.d("pose", "pose = " + euler[i]);
            }
            // euler[0], the X-axis angle, becomes pitch and euler[1], the Y-axis angle, becomes
            // roll; euler[2] is only logged.
            float y_arg_deg = euler[1];
            float x_arg_deg = euler[0];

            //if pitch and roll degree value to invalid, change the value to 0.
            if ( !isValidAngle(x_arg_deg) || !isValidAngle(y_arg_deg) ){
                x_arg_deg = 0;
                y_arg_deg = 0;
            }

            mpitch = x_arg_deg;
            mroll = y_arg_deg;

        } catch (Exception e) {
            // Any failure, including an index outside the buffer, leaves mpitch and mroll
            // unchanged.
            Log.d("exif scan", "error occured.");
        }
    }

    /**
     * Converts in place: π becomes 180.
     */
    private void convertToDegrees(float rads[]){
        for(int i=0;i< rads.length;++i){
            rads[i] = (float) (rads[i] / Math.PI * 180.0);
        }
    }

    /**
     * Splits a rotation matrix R into X, Y and Z angles in radians: x = atan2(R21, R22), y =
     * atan2(-R20, sy), z = atan2(R10, R00). The identity matrix gives sy = 1 and all angles 0.
     */
    private float[] MatToEuler(float[] pose){
        double sy,x_arg,y_arg,z_arg;
        sy = Math.sqrt(pose[0] * pose[0] + pose[3] * pose[3]);
        // When sy is near zero, Y is near ±90° and X and Z can't be told apart, so Z is fixed at 0
        // and X is taken from R12 and R11 instead.
        boolean singular = sy < 1e-6;

        if (!singular){
            x_arg = Math.atan2(pose[7] , pose[8]);
            y_arg = Math.atan2(-pose[6], sy);
            z_arg = Math.atan2(pose[3], pose[0]);
        } else {
            x_arg = Math.atan2(-pose[5], pose[4]);
            y_arg = Math.atan2(-pose[6], sy);
            z_arg = 0;
        }
        float[] euler= {0,0,0};
        euler[0] = (float) x_arg;
        euler[1] = (float) y_arg;
        euler[2] = (float) z_arg;
        return euler;
    }

    private void FileParserOld(InputStream inputStream){
        byte[] readChars;
        byte[] target;
        int pos=0,offset = 0,x_a=0,x_b=0,y_a=0,y_b=0;
        float zenith_x=0,zenith_y=0;

        try {
            readChars = new byte[1000000];
            inputStream.read(readChars);
            target = new byte[]{0, 3, 0, 10, 0, 0, 0, 2};
            pos = indexOf(readChars, target) + 8;
            for (int i = 0; i < 4; ++i) {
                offset = offset * 256 + (readChars[pos + i] & 0xFF);
            }
            offset = offset + 12;
            Log.d("exif scan", "pos = " + Integer.toString(pos) + " ofs = " + Integer.toString(offset));
            for (int i = 0; i < 4; ++i) {
                x_a = x_a * 256 + (readChars[offset + i] & 0xFF);
                y_a = y_a * 256 + (readChars[offset + i + 8] & 0xFF);
            }
            for (int i = 4; i < 8; ++i) {
                x_b = x_b * 256 + (readChars[offset + i] & 0xFF);
                y_b = y_b * 256 + (readChars[offset + i + 8] & 0xFF);
            }
            zenith_x = ((float) x_a) / x_b;
            zenith_y = ((float) y_a) / y_b;
            Log.d("exif scan", " x_a = " + x_a + " x_b = " + x_b + " zenith_x = " + zenith_x);
            Log.d("exif scan", " y_a = " + y_a + " y_b = " + y_b + " zenith_y = " + zenith_y);

            //if pitch and roll degree value to invalid, change the value to 0.
            if ( isValidAngle(zenith_y) && isValidAngle(zenith_x)){
                mpitch = zenith_y;
                mroll = zenith_x;
            } else {
                mpitch = 0;
                mroll = 0;
            }
        } catch (Exception e) {
            Log.d("exif scan", "error occured.");
        }
    }

    /**
     * Accepts only the open range (-720, 720). NaN fails both comparisons, so bytes that decode to
     * NaN reset both angles to 0.
     */
    private boolean isValidAngle(float var){
        boolean is_valid;
        if (-720.0f <var && var<720.0f){
            is_valid = true;
        } else {
            is_valid = false;
        }
        return is_valid;
    }
}
