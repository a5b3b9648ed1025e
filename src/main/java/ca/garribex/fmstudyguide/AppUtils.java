/*
 * Static helpers used across the app: clamping and inverse interpolation of numbers, a shared
 * random generator created on first use, reading asset text and drawables, writing a bitmap into a
 * "shared" folder under the app's files directory, closing streams quietly, a checked cast, and
 * removing a layout listener on any API level. The public color and text fields start as opaque
 * black and empty strings, and loadResources replaces them from the app's resources, so it must
 * run before any code reads them.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewTreeObserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class AppUtils {

    /**
     * Colors are ARGB ints, so 0xff000000 is opaque black.
     */
    public static int lightGreyColor = 0xff000000;
    public static int darkGreyColor = 0xff000000;
    public static int lightGreyTintColor = 0xff000000;
    public static String flaggedText = "";
    public static String unflaggedText = "";
    public static String readText = "";
    public static String unreadText = "";
    public static String startDownloadText = "";
    public static String retryDownloadText = "";
    public static String cancelDownloadText = "";
    public static String notApplicableText = "";

    /**
     * When min is greater than max, the value comes back unchanged. For example, clampFloat(5, 0,
     * 1) gives 1, but clampFloat(5, 2, 1) gives 5.
     */
    static public float clampFloat(float value, float min, float max) {
        if (min <= max) {
            if (value < min) {
                value = min;
            } else if (value > max) {
                value = max;
            }
        }

        return(value);
    }

    /**
     * Same rule as clampFloat. clampInt(-3, 0, 10) gives 0.
     */
    static public int clampInt(int value, int min, int max) {
        if (min <= max) {
            if (value < min) {
                value = min;
            } else if (value > max) {
                value = max;
            }
        }

        return(value);
    }

    /**
     * Writes to filesDir/shared/filename and returns that file. It returns null when context or
     * bitmap is null, the folder cannot be made, createNewFile fails, or an IOException occurs.
     */
    static public File saveBitmap(Context context, Bitmap theBitmap, Bitmap.CompressFormat compressFormat, int quality, String filename) {

        File destinationFile = null;
        FileOutputStream out = null;
        if (context != null && theBitmap != null) {
            try {
                File sharedDir = new File(context.getFilesDir() + File.separator + "shared");
                if (sharedDir.exists() || sharedDir.mkdirs()) {
                    destinationFile = new File(sharedDir + File.separator + filename);
                    // The old file is deleted first because createNewFile returns false when the
                    // file already exists. If the delete fails, the method returns null.
                    if (destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    if (destinationFile.createNewFile()) {
                        out = new FileOutputStream(destinationFile);
                        theBitmap.compress(compressFormat, quality, out);
                    } else {
                        destinationFile = null;
                    }
                }
            } catch (IOException e) {
                destinationFile = null;
            } finally {
                // The output stream is closed on every path, including after an exception from
                // compress.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return (destinationFile);
    }

    /**
     * Closes the stream, if there is one. A failure to close is ignored, so this can run on an
     * error path, or after the stream was already closed.
     */
    static public void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing more can be done with the stream.
            }
        }
    }

    /**
     * Returns null instead of throwing when from is not a castType. A null from also gives null,
     * because isInstance(null) is false.
     */
    static public <T> T castTo(Object from, Class<T> castType) {
        T result = null;
        if (castType.isInstance(from)) {
            result = (T) from;
        }

        return(result);
    }

    static public String readAssetText(Context context, String assetFileName) {
        // Reads in 1024-byte chunks.
        return(readAssetText(context, assetFileName, 1024));
    }

    /**
     * Get a string value from the specified file in the assets directory
     */
    static public String readAssetText(Context context, String assetFileName, int bufferSize) {
        String fileContents = null;
        AssetManager am = (context != null) ? context.getAssets() : null;

        // A null context or name, or a buffer size of zero or less, gives null.
        if ((am != null) && (assetFileName != null) && (bufferSize > 0)) {
            try {
                InputStream inputStream = am.open(assetFileName);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte buf[] = new byte[bufferSize];
                int len;
                // Reads chunks until read returns -1 at end of stream. The bytes are decoded as
                // UTF-8 only once all of them are collected, so a multi-byte character split
                // across two chunks still decodes correctly.
                do {
                    len = inputStream.read(buf);
                    if (len != -1) {
                        outputStream.write(buf, 0, len);
                    }
                } while (len != -1);
                inputStream.close();
                fileContents = outputStream.toString("UTF-8");
            } catch (IOException e) {
                // Any read failure, such as a missing asset, gives null and is not logged.
                fileContents = null;
            }
        }

        return (fileContents);
    }

    private static Random random = null; // For making random numbers throughout the app

    // Get the shared random number generator, creating it on first use
    public static Random getRandom() {
        // Later calls return the same generator, so every caller, including AppData's random item
        // draws, shares one sequence.
        if (random == null) {
            random = new Random();
        }

        return(random);
    }

    public static void loadResources(Context context) {

        // Load color values for use in background tinting / coloring
        if (context != null) {
            lightGreyColor = ContextCompat.getColor(context, R.color.colorAppLightGrey);
            darkGreyColor = ContextCompat.getColor(context, R.color.colorAppDarkGrey);
            ContextCompat.getColor(context, R.color.colorAppBlue);
            ContextCompat.getColor(context, R.color.colorAppPurple);
            lightGreyTintColor = ContextCompat.getColor(context, R.color.colorAppLightGreyTint);
            flaggedText = context.getResources().getString(R.string.context_flagged);
            unflaggedText = context.getResources().getString(R.string.context_unflagged);
            readText = context.getResources().getString(R.string.context_read);
            unreadText = context.getResources().getString(R.string.context_unread);
            startDownloadText = context.getResources().getString(R.string.context_start_download);
            retryDownloadText = context.getResources().getString(R.string.context_retry_download);
            cancelDownloadText = context.getResources().getString(R.string.context_cancel_download);
            notApplicableText = context.getResources().getString(R.string.not_applicable);
        }
    }

    static public void removeLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if ((vto != null) && (listener != null)) {
            // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN). Older versions
            // use the method with the older name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeOnGlobalLayoutListener(listener);
            } else {
                vto.removeGlobalOnLayoutListener(listener);
            }
        }
    }

    /**
     * Maps value to its fraction between min and max, clamped to 0..1. For example, value 15 with
     * min 10 and max 20 gives 0.5, and value 25 gives 1. Equal bounds give 0, which avoids
     * dividing by zero. Reversed bounds still work: 10 between 20 and 0 gives (10-20)/(0-20) =
     * 0.5.
     */
    static public float inverseLerp(float value, float min, float max) {
        float result = 0.0f;

        // Return a value between 0 and 1.0 that represents the specified value
        // as a percentage from min to max
        if (min != max) {
            result = AppUtils.clampFloat((value - min) / (max - min), 0.0f, 1.0f);
        }

        return(result);
    }

    /**
     * Returns null when context or name is null, or when the asset cannot be opened or decoded. A
     * failure to open is logged.
     */
    static public Drawable loadAssetDrawable(Context context, String assetFilename) {
        Drawable image = null;
        if ((context != null) && (assetFilename != null)) {
            AssetManager am = context.getAssets();
            if (am != null) {
                try {
                    InputStream inputStream = am.open(assetFilename);
                    if (inputStream != null) {
                        image = Drawable.createFromStream(inputStream, null);
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e("Utilities", "Could not read image file: " + assetFilename);
                }
            }
        }

        return(image);
    }
}
