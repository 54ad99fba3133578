/*
 * Stores named byte blobs as files in a subdirectory of the app cache directory named after the
 * package. save creates that directory on demand and overwrites the file. getPath, load, exists
 * and delete only look, returning null or false, or doing nothing, when the directory or file is
 * absent, so getPath yields null until a first save has made the directory.
 */
package com.calrinex;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileCahce {

	private Context context;
	private File cacheRoot;
	
	public FileCahce(Context context) {
		this.context = context;
		cacheRoot = context.getCacheDir();
	}

	/**
	 * Returns a path once the directory exists, even when no file of that name has been saved.
	 */
	public String getPath(String name) {
		String path = null;
		try {
			File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
			if(!cachedir.exists()) {
				Log.d("Calrinex", "no cache dir");
			} else {
				File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
				path = cachefile.getAbsolutePath();
			}
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
		return path;
	}
	
	/**
	 * A failed mkdirs is only logged; opening the stream then throws FileNotFoundException, an
	 * IOException, to the caller.
	 */
	public void save(String name, byte[] data) throws IOException {
		File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
		if(!cachedir.exists()) {
			if(!cachedir.mkdirs()) {
				Log.d("Calrinex", "fail to mkdirs");
			}
		}
		File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cachefile);
			os.write(data);
		} finally {
			if(os != null) {
				os.close();
			}
		}
	}

	/**
	 * Returns null when the directory or file is missing, and an empty array for an empty file. It
	 * reads in 8192-byte chunks until read returns -1.
	 */
	public byte[] load(String name) throws IOException {
		byte[] bs = null;
		File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
		if(!cachedir.exists()) {
			Log.d("Calrinex", "no cache dir");
		} else {
			File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
			if(!cachefile.exists()) {
				Log.d("Calrinex", "no cache file");
			} else {
				InputStream is = null;
				ByteArrayOutputStream bos = null;
				try {
					is = new FileInputStream(cachefile);
				    bos = new ByteArrayOutputStream();
				    byte[] read = new byte[8192];
				    while (true) {
				        int count = is.read(read);
				        if (count == -1) {
				            break;
				        } else {
				        	bos.write(read, 0, count);
				        }
				    }
				    bs = bos.toByteArray();
				} finally {
					if(is != null) {
						is.close();
					}
					if(bos != null) {
						bos.close();
					}
				}
			}
		}
		return bs;
	}

	public boolean exists(String name) {
		boolean found = false;
		try {
			File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
			if(cachedir.exists()) {
				File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
				if(cachefile.exists()) {
					found = true;
				}
			}
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
		return found;
	}
	/**
	 * The boolean result of File.delete is ignored, so a failed delete goes unreported.
	 */
	public void delete(String name) {
		try {
			File dir = context.getCacheDir();
			File cachedir = new File(dir.getCanonicalPath() + File.separator + context.getPackageName());
			if(cachedir.exists()) {
				File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
				if(cachefile.exists()) {
					cachefile.delete();
				}
			}
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
	}
}
