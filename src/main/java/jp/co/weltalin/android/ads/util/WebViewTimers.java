package jp.co.weltalin.android.ads.util;

import android.webkit.WebView;

/**
 * Process-wide flag: when set, every ad WebView resumes the WebView timers as it is created.
 */
public class WebViewTimers {

    /**
     * volatile, so a value set on one thread is seen by the thread that creates the WebViews.
     */
    private static volatile boolean timersEnabled = false;

    public static boolean isTimersEnabled() {
        return timersEnabled;
    }

    public static void setTimersEnabled(boolean enabled) {
        timersEnabled = enabled;
    }

    public static void resumeTimersIfEnabled(WebView webView) {
        if (timersEnabled) {
            // resumeTimers acts on every WebView in the process, not just this one.
            webView.resumeTimers();
        }
    }
}
