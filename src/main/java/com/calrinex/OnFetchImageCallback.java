/*
 * Receives a fetched bitmap with its key; the bitmap can be null.
 */
package com.calrinex;

import android.graphics.Bitmap;

public abstract class OnFetchImageCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(String key, Bitmap bitmap);
}
