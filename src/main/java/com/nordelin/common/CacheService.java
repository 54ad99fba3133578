/*
 * Stores downloaded media as files in one folder under the app's cache directory, each file named
 * by the hex SHA-1 of its key, so any URL maps to a fixed name without path characters.
 * initializeDiskCache sets the folder and must run first; until then containsKeyDiskCache reports
 * false.
 */
package com.nordelin.common;

import android.content.Context;

import com.nordelin.ads.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Disk cache of media files in the app's cache folder, keyed by their network URL.
 */
public class CacheService {
    private static final String DISK_CACHE_DIRECTORY = "nordelin-video-cache";

    private static File sDiskCacheDirectory;

    public static boolean initializeDiskCache(Context context) {
        sDiskCacheDirectory = new File(context.getCacheDir(), DISK_CACHE_DIRECTORY);
        // True when the folder exists or could be made; on false, the field still points at the
        // missing folder.
        return sDiskCacheDirectory.isDirectory() || sDiskCacheDirectory.mkdirs();
    }

    public static boolean containsKeyDiskCache(String key) {
        return sDiskCacheDirectory != null && getFile(key).isFile();
    }

    public static String getFilePathDiskCache(String key) {
        // The file need not exist; containsKeyDiskCache tells whether it does.
        return getFile(key).getAbsolutePath();
    }

    public static boolean putToDiskCache(String key, InputStream in) {
        try {
            // Overwrites any earlier file for the same key; the input stream is not closed here,
            // so the caller keeps ownership of it.
            OutputStream out = new FileOutputStream(getFile(key));
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(ErrorCode.CANNOT_WRITE_LOCALDISK, e);
            return false;
        }
        return true;
    }

    private static File getFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            // Signum 1 reads the digest as positive, but toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a gives a name starting with "a", and names can be
            // shorter than 40 digits.
            return new File(sDiskCacheDirectory, new BigInteger(1, digest).toString(16));
        } catch (Exception e) {
            // SHA-1 and UTF-8 are required on every Java platform, so this only wraps checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
