/*
 * WebView subclass that configures itself for ad content as it is constructed. initialize runs, in
 * order, the optional timer resume, JavaScript enabling, removal of searchBoxJavaBridge_ on API 11
 * to 16, focus and long-press suppression, and a density-based initial scale. Because initialize
 * is protected and called from the constructor, a subclass override runs before that subclass's
 * own fields are initialized.
 */
package jp.co.weltalin.android.ads.adcomponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.weltalin.android.ads.util.DisplayMetricsUtil;
import jp.co.weltalin.android.ads.util.WebViewTimers;

public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);

        initialize(context);
    }

    protected void initialize(Context context) {
        applyWebViewUtil();
        enableJavaScript();
        removeSearchBoxBridge();
        disableFocus();
        disableLongClick();
        setScaleByDensity(context);
    }

    private void enableJavaScript() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    private void applyWebViewUtil() {
        // The timers are resumed only when the static WebViewTimers flag is on at construction
        // time, so changing the flag later does not affect views that already exist.
        WebViewTimers.resumeTimersIfEnabled(this);
    }

    @SuppressLint("NewApi")
    private void removeSearchBoxBridge() {
        // SearchBoxのJavaScriptインターフェースを削除する
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT
                     && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // The check runs only between HONEYCOMB and JELLY_BEAN inclusive, API levels 11 to 16.
            // Other levels leave the interface list untouched.
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    private void disableFocus() {
        setFocusable(false);
    }

    private void disableLongClick() {
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so WebView's own long-press handling
                // never runs.
                return true;
            }
        });
    }

    private void setScaleByDensity(Context context) {
        // densityに100を乗算した値を初期スケールとする
        int initialScale = (int) (DisplayMetricsUtil.getDensity(context) * 100);
        // setInitialScale takes a percentage, and the cast truncates. A density of 2.0 gives 200,
        // and 1.33125 gives 133.
        setInitialScale(initialScale);
    }
}
