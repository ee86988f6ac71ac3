/*
 * Static helpers move image content between Android content uris, temp files and the media store,
 * and patch image metadata. tmpSaveFile opens a uri and hands the stream to saveStreamToPrivate,
 * which copies it through copyStream into a new temp file. The name helpers look up a display name
 * through the resolver and split it with getRidOfExtension and getExtension. AddXmpInfo copies
 * EXIF from one JPEG onto another through a first temp output, then adds a panorama XMP packet
 * into a second output and deletes the intermediate files. The remaining helpers adjust dates or
 * register a finished file with the media store.
 */
package com.lanrefen.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class CommonTool {
    /**
     * Log tag used by the debug messages in AddXmpInfo.
     */
    private static String DEBUG = "debug";


    /**
     * Returns null if the temp file cannot be created. A uri that cannot be opened reads as empty,
     * so the temp file is empty and fails to load as an image.
     */
    public static File tmpSaveFile(Uri uri, Context context, String ext){
        /*
        save the content of the uri to a temp file, so that it can be read by file path.
         */

        InputStream file_inputStrem = null;
        try {
            file_inputStrem = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            e.printStackTrace();
            // Swapping the failed stream for an empty one lets the copy and close steps below run
            // the same way instead of branching on null.
            file_inputStrem = new ByteArrayInputStream(new byte[0]);
        }

        // ext becomes the temp file suffix, so "jpg" gives a name ending in ".jpg".
        File read_file = CommonTool.saveStreamToPrivate(file_inputStrem,  context, ext);
        try {
            file_inputStrem.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return read_file;
    }

    /**
     * Example: "pano.jpg" gives "pano"; a name with no dot gives ""; a uri whose name can't be
     * found gives a 14-digit timestamp from getRidOfExtension.
     */
    public static String getDisplayName(Uri uri, Context context) {
        String dName = getFileNameFromUri(context, uri);
        return getRidOfExtension(dName);
    }

    /**
     * Example: "pano.JPG" gives "JPG"; a name without a dot comes back whole; a null name stays
     * null.
     */
    public static String getUriSuffix(Uri uri, Context context) {
        String suffix = getFileNameFromUri(context, uri);
        return getExtension(suffix);
    }

    /**
     * Only the "content" and "file" schemes produce a name; a null uri or any other scheme returns
     * null, and a uri with no scheme makes the switch on a null string throw NullPointerException.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        if (uri == null) return result;
        String scheme = uri.getScheme();
        switch(scheme) {
            case "content":
                String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME};
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException if the provider
                        // leaves out DISPLAY_NAME.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                        result = cursor.getString(columnIndex);
                    }
                    cursor.close();
                } else {
                    //fall back to the last path segment of the uri.
                    String[] uri_list = String.valueOf(uri).split("/");
                    result = uri_list[uri_list.length-1];
                }
                break;
            case "file":
                File file = new File(uri.getPath());
                result = file.getName();
                break;
        }
        return result;
    }

    /**
     * Asks for DATA as well but reads only DISPLAY_NAME, and unlike getFileNameFromUri it sends
     * every uri to the resolver whatever its scheme.
     */
    public static String getDisplayName_old(Uri uri, Context context){
        /*
        get file name including an extension from a content uri.
        */
        String[] column = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, column, null, null, null);
        String file_name = null;
        if(cursor == null) {
            //fall back to the last path segment of the uri.
            String[] uri_list = String.valueOf(uri).split("/");
            file_name = uri_list[uri_list.length-1];
        } else {
            // An empty cursor leaves the name null.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                file_name = cursor.getString(index);
            }
            cursor.close();
        }
        return file_name;
    }

    public static String getUriSuffix_old(Uri uri, Context context){
        /*
        get file suffix from the DATA column of a content uri.
        */
        String suffix = null;
        String path_ext = null;
        String[] column = {MediaStore.Images.Media.DATA};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, column, null, null, null);
        // Without a cursor the whole uri string is used, so the result is whatever follows its
        // last dot, or the whole string when it has none.
        if(cursor == null) {
            path_ext = String.valueOf(uri);
        } else {
            cursor.moveToFirst();
            // Column 0 is DATA, the only projected column; a path such as "/storage/x/pano.jpg"
            // yields "jpg".
            path_ext = cursor.getString(0);
            cursor.close();
        }
        return getExtension(path_ext);
    }

    /**
     * Creates an empty file in the default temp directory, named from the shared prefix, a random
     * part and "." + ext; returns null on IOException.
     */
    public static File createTempFilePath(String ext){
        File tmpFile = null;
                try {
            tmpFile = File.createTempFile("tmp_thetaconv", "." + ext);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmpFile;
            }

    /**
     * If the temp file can't be created, tmp_file_path stays "" and FileOutputStream("") throws
     * FileNotFoundException, which is caught below, so nothing is copied and null is returned. On
     * a write error the partly written file is still returned.
     */
    public static File saveStreamToPrivate(InputStream in_stream, Context context, String ext){
        /*
        save the input stream to a temp file, so that it can be read by file path.
         */
        File file = null;
        String tmp_file_path = "";
        try {
            file = File.createTempFile("tmp_thetaconv", "." + ext);
            tmp_file_path = file.getPath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        OutputStream out = null;
        try {
            // copyStream closes both in_stream and out itself, so the caller's stream is closed on
            // return and out.close() below repeats a close.
            out = new FileOutputStream(tmp_file_path);
            // 100 means a 100 KB buffer: 100 * 1024 = 102400 bytes per read.
            copyStream(in_stream, out, 100);

            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*
        create the pictures dir if not exists.
         */
        String file_tmp_dirpath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/";
        // The Pictures directory under external storage is created as a side effect; the temp file
        // is not written there.
        File file_tmp_dir = new File(file_tmp_dirpath);
        if (!file_tmp_dir.exists()){
            // フォルダが存在しない場合は新規作成
            file_tmp_dir.mkdirs();
        }

        return file;
    }

    /**
     * Copies until read returns -1 and flushes once at the end. Both streams are closed in finally
     * even when a read or write throws, and that IOException still reaches the caller; close
     * failures are only printed.
     */
    private static void copyStream(InputStream input, OutputStream output, int buffSizeKB) throws IOException {
        byte[] buffer = new byte[buffSizeKB*1024];
        int bytesRead;
        try {
            // A read can return fewer bytes than the buffer holds, so only bytesRead bytes are
            // written each pass: a 250000-byte input with the 100 KB buffer takes passes of
            // 102400, 102400 and 45200.
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ext is stored as the MIME_TYPE value and path as DATA, so the new row points the media store
     * at a file already on disk; the returned uri is discarded.
     */
    public static void registImage(String title, String path, Context context, String ext){
        //register the new file to the media store

        ContentValues contentvalues = new ContentValues();
        ContentResolver contentresolver = context.getContentResolver();

        contentvalues.put(MediaStore.Images.Media.MIME_TYPE, ext);
        contentvalues.put(MediaStore.Images.Media.TITLE, title);
        contentvalues.put(MediaStore.Images.Media.DATA, path);
        contentresolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);

    }

    /**
     * The order matters. EXIF read from src_path is merged into the image at tmp_path and written
     * to dst_path_exif_temp. That file is then read back and written with the XMP packet to
     * dst_path_xmp_tmp. Afterwards tmp_path and the EXIF temp are deleted, leaving only the XMP
     * output. pic_size_w and pic_size_h fill both the cropped-area and the full-panorama sizes.
     */
    public static void AddXmpInfo(String src_path, String tmp_path, String dst_path_exif_temp, String dst_path_xmp_tmp,
                                  int pic_size_w, int pic_size_h){
        /*
        add xmp information using metadata exists in exif tag.
        */

        File src_file = new File(src_path);
        File dst_file_tmp = new File(tmp_path);

        try{

            //exif is written to one temp file, xmp to another.
            Log.d(DEBUG,"exif file export : " + dst_path_exif_temp);
            Log.d(DEBUG,"xmp  file export : " + dst_path_xmp_tmp);
            File out_file_exif = new File(dst_path_exif_temp);
            OutputStream os_exif = new BufferedOutputStream(new FileOutputStream(out_file_exif));
            File out_file_xmp = new File(dst_path_xmp_tmp);
            OutputStream os_xmp = new BufferedOutputStream(new FileOutputStream(out_file_xmp));

            TiffOutputSet outputSet = null;
            try {
                /*
                exif information update
                 */
                Log.d(DEBUG,"beginning of exif update");

                Map<String , Object> params = new HashMap<String , Object>();
                params.put("STRICT", false);
                final ImageMetadata metadata = Imaging.getMetadata(src_file,params);
                Log.d(DEBUG,"get exif metadata");

                // A null result passes the cast and is handled by the null check; metadata that is
                // not JPEG throws ClassCastException, which only the outer catch receives.
                final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                if (null != jpegMetadata){
                    final TiffImageMetadata exif = jpegMetadata.getExif();
                    Log.d(DEBUG,"exif jpegmetadata");
                    if (null != exif) {
                        outputSet = exif.getOutputSet();
                    }
                }

                // With no EXIF in the source, a new set holding just a root directory is written
                // instead.
                if (null == outputSet) {
                    outputSet = new TiffOutputSet();
                    outputSet.getOrCreateRootDirectory();
                }

                // The lossless rewrite keeps the image data of tmp_path, replaces its EXIF with
                // outputSet and writes the result to os_exif.
                new ExifRewriter().updateExifMetadataLossless(dst_file_tmp, os_exif, outputSet);
                Log.d(DEBUG,"exif update lossless");

                /*
                xmp information update
                 */
                final String xmpStr =  "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.1.0-jc003\">" +
                        " <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                    + " <rdf:Description rdf:about=\"\" " +
                        "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" " +
                        "GPano:UsePanoramaViewer=\"True\"" +
                        " GPano:CaptureSoftware=\"THETA Z1\"" +
                        " GPano:StitchingSoftware=\"PanoStitcher\" " +
                        "GPano:ProjectionType=\"equirectangular\" " +
                        "GPano:PoseHeadingDegrees=\"0.0\" " +
                        "GPano:InitialViewHeadingDegrees=\"0.0\" " +
                        "GPano:InitialViewPitchDegrees=\"0.0\" " +
                        "GPano:InitialViewRollDegrees=\"0.0\" " +
                        "GPano:InitialHorizontalFOVDegrees=\"75.0\" " +
                        "GPano:CroppedAreaLeftPixels=\"0\" " +
                        "GPano:CroppedAreaTopPixels=\"0\" " +
                        "GPano:CroppedAreaImageWidthPixels=\""
                        + pic_size_w + "\" " +
                        "GPano:CroppedAreaImageHeightPixels=\"" + pic_size_h + "\" " +
                        "GPano:FullPanoWidthPixels=\"" + pic_size_w + "\" " +
                        "GPano:FullPanoHeightPixels=\"" + pic_size_h + "\"/>" +
                        "</rdf:RDF></x:xmpmeta>";

                // Reads the EXIF-updated copy and writes it with xmpStr as its XMP packet to
                // os_xmp. Example: pic_size_w 4000 and pic_size_h 2000 set both width fields to
                // 4000 and both height fields to 2000.
                new JpegXmpRewriter().updateXmpXml(out_file_exif,os_xmp, xmpStr);
                Log.d(DEBUG,"updating xmp");

            } catch (ImageReadException e) {
                // On a read error the finally block still closes both outputs and deletes the
                // intermediates, so the XMP output file stays empty.
                Log.d(DEBUG,"metadata reading error: " + e);
            } finally {
                //close stream
                os_exif.close();
                os_xmp.close();
                //remove intermediate files.
                dst_file_tmp.delete();
                // The intermediates are deleted on success and on ImageReadException alike, so
                // tmp_path can't be reused after this call.
                out_file_exif.delete();
            }

        } catch (Exception e) {
        }
        // Also logged after an exception was swallowed above, so it does not signal success.
        Log.d(DEBUG,"adding xmp tag finished");

    }

    /**
     * Splits at the final dot: "a.b.jpg" gives "a.b" and ".hidden" gives "". A null name gives the
     * current local time as 14 digits.
     */
    public static String getRidOfExtension(String file_name){
        /*
        get filename by getting rid of extension. (empty if there is no separator ".",
        a timestamp if the file name is null)
        */
        String file_name_rid;
        if (file_name == null)
        {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            file_name_rid = sdf.format(cal.getTime());
        } else {
            int ext_start = file_name.lastIndexOf(".");
            if(ext_start != -1) {
                file_name_rid = file_name.substring(0, ext_start);
            } else {
                file_name_rid = "";
            }
        }

        return file_name_rid;
    }

    /**
     * Example: "a.b.jpg" gives "jpg" and "trailing." gives "", but "README" with no dot is
     * returned unchanged rather than as an empty string.
     */
    public static String getExtension(String filename) {
        /*
        get file extension
        */
        if (filename == null) {
            return null;
        }
        int extensionPos = filename.lastIndexOf(".");
        if (extensionPos == -1) {
            return filename;
        } else {
            return filename.substring(extensionPos + 1);
        }
    }

    public static void modLastModified(String file_path){
    /*
    set a fixed last modified date on the file.
     */
        File file = new File(file_path);
        // clear() zeroes every field, milliseconds included, before set(), so each call stamps the
        // same instant, read in the device's default time zone.
        Calendar daytime= Calendar.getInstance();
        daytime.clear();
        daytime.set(2000, Calendar.NOVEMBER,22,12,34,56);
        file.setLastModified(daytime.getTimeInMillis());
    }

    /**
     * saveAttributes writes back into the same file. A file without DateTimeOriginal is left
     * untouched, and read or write failures are only printed.
     */
    public static void setImageDateExifFixed(String sSrcPath) {
        /*
        copy DateTimeOriginal to DateTime and DateTimeDigitized on exif data.
         */
        try
        {
            ExifInterface oExif = new ExifInterface(sSrcPath);

            // write only when DateTimeOriginal exists.
            String sDateTime = oExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if(sDateTime != null)
            {
                oExif.setAttribute(ExifInterface.TAG_DATETIME, sDateTime);
                oExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sDateTime);
                oExif.saveAttributes();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
