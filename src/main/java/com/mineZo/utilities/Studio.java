/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package com.mineZo.utilities;

import android.util.Log;

public class Studio {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
