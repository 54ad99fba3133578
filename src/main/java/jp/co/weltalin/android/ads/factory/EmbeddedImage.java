package jp.co.weltalin.android.ads.factory;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The ad-information mark shown with native ads: a plain placeholder image, one grey square.
 */
public class EmbeddedImage {

    public static Bitmap decodeBitmap() {
        // 16 by 16 pixels. A new bitmap is made on each call.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
