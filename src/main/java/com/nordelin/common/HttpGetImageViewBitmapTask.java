/*
 * Downloads an image on AsyncTask's background thread from the first URL passed to execute,
 * decodes it into a Bitmap, and sets it on the held ImageView on the UI thread.
 */
package com.nordelin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpGetImageViewBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView mImageView;

    public HttpGetImageViewBitmapTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {

        Bitmap bitmap = null;
        URL imageUrl = null;
        InputStream is = null;

        try {
            // Only the first URL is used; an empty argument array throws here, and the exception
            // is caught below, so the result stays null.
            imageUrl = new URL(urls[0]);
            is = imageUrl.openStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
        } finally {
            // Closing happens whether decoding succeeded or not, and a close failure is ignored
            // because the bitmap is already decoded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Any failure arrives here as null, which clears the view's image.
        mImageView.setImageBitmap(result);
    }

}
