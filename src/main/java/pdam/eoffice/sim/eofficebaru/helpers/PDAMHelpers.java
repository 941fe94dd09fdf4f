/*
 * Static utilities shared by the screens. They cover string values in the EOFFICE_PREF preferences
 * file, the device id, path and extension parsing, reading a file as Base64, and decoding,
 * downsampling and saving images. The preference methods accept any Context and reach the same
 * file through the application context. The file helpers report failure by returning "" or null
 * instead of throwing, so callers must check for those values.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers: the app's preferences, the device id, and file and image utilities.
 */
public class PDAMHelpers {
    private static final String PREF_NAME = "EOFFICE_PREF";
    /** Decoded images are scaled down until both sides are at most this many pixels. */
    private static final int MAX_IMAGE_SIDE = 1280;

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means an Activity, a Service or the Application
        // all open the same private file.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value of key, or "" when it was never set. */
    public static String SF_GetValue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void SF_SetValue(Context context, String key, String value) {
        // commit writes synchronously, so a value stored here can be read back at once, even from
        // another component. The cost is disk I/O on the calling thread.
        prefs(context).edit().putString(key, value).commit();
    }

    /** The device's ANDROID_ID, or "" when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** The file's size in KB (bytes / 1024, truncated). */
    public static long GetFileSize(String path) {
        // Truncation means any file under 1024 bytes reports 0, and so does a missing file (length
        // 0); 1536 bytes give 1.
        return new File(path).length() / 1024;
    }

    /** The lower-case extension of a path or URL without the dot, e.g. "pdf"; "" when there is none. */
    public static String getMimeType(String pathOrUrl) {
        String name = pathOrUrl;
        int cut = name.indexOf('?');
        if (cut >= 0) name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0) name = name.substring(0, cut);
        name = getFileName(name);
        int dot = name.lastIndexOf('.');
        // A name with no dot, or one ending in a dot, gives "", and ".env" gives "env".
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** The text after the last "/", or the whole path when it has none. */
    public static String getFileName(String path) {
        // lastIndexOf gives -1 when there is no slash, so the +1 makes the substring start at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file's bytes as Base64 text (NO_WRAP); "" when it cannot be read. */
    public static String convertFileToByteArray(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // NO_WRAP keeps the text on one line, so it can go into a form field with no line
            // breaks inside it.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Decodes an image file, sampled down so neither side exceeds MAX_IMAGE_SIDE; null if it is no image. */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Example: a 4000x3000 photo ends with sample 4, because at 2 it is 2000 wide, still over
        // 1280, while at 4 it is 1000x750. For a file that is no image, outWidth and outHeight are
        // -1, so the loop ends at once and the second decode returns null.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_IMAGE_SIDE || bounds.outHeight / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only powers of two are produced, and the decoder uses those exactly.
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap ConvertImgToBitmap(String path) {
        return decodeFile(path);
    }

    /**
     * Saves the bitmap as a JPEG named fileName in the app's external Pictures folder (the internal
     * files folder when there is no external storage) and returns its absolute path.
     */
    public static String saveImage(Context context, String fileName, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when shared storage is unavailable, so the internal files
        // folder is used instead.
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        File file = new File(dir, fileName);
        if (bitmap != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // The path is returned even when bitmap is null or the write failed, so the returned path
        // alone does not show that the file exists.
        return file.getAbsolutePath();
    }
}
