package com.calrinex;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * The map is keyed by calrinex id; a requested id may have no entry.
 */
public abstract class OnFetchAllIconsCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(Map<String, Bitmap> map);
}
