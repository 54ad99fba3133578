/*
 * Loads an image off the UI thread and hands it to the callback in onPostExecute; setOnCallBack
 * must come before the task finishes, or the result is dropped.
 */
package com.obvirio.chariso3rdrace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * 画像のURLを別スレッドで読み込み、結果のBitmapをUIスレッドでコールバックに渡す。読み込めなければnullを渡す。
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	public interface CallBackImage {
		void CallBack(Bitmap Result);
	}

	private CallBackImage callBack;

	public void setOnCallBack(CallBackImage callBack) {
		this.callBack = callBack;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// Only urls[0] is read.
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			// Any failure, whether a bad URL, a network error or a decode error, becomes a null
			// bitmap.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (callBack != null) {
			callBack.CallBack(result);
		}
	}
}
