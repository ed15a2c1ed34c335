/*
 * Holds a static path to a download folder on external storage.
 */
package com.nornezo.base;

import android.os.Environment;

public class LoadJson {
    private static final String ALBUM_PATH
            = Environment.getExternalStorageDirectory() + "/download_test/";
}
