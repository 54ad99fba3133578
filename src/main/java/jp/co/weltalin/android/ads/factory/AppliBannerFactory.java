/*
 * Builds a WebView that shows an app banner's HTML and sends every link the page tries to load
 * outside the view. createView makes the view only when the data is not null and its status is
 * "isad", and returns null otherwise. A ydninfo or ydninfos link is turned into http or https and
 * opened in the SDK browser with the B cookie. If that activity is missing, a plain view intent is
 * used instead. Any other link goes straight to a view intent.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.util.BrowserLauncher;
import jp.co.weltalin.android.ads.util.DisplayMetricsUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

public class AppliBannerFactory {

    private Context context = null;
    private AppliBannerData data = null;
    private String bCookie = null;

    public AppliBannerFactory(Context context, AppliBannerData data, String bCookie) {
        this.context = context;
        this.data = data;
        this.bCookie = bCookie;
    }

    public View createView() {
        AdWebView adWebView = null;

        if (this.data != null && isAdStatus(this.data.getStatus())) {
            adWebView = new AdWebView(this.context);
            adWebView.setWebViewClient(createWebViewClient());

            // With caching off, resources the banner HTML refers to are fetched from the network
            // each time instead of the WebView cache.
            adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            adWebView.setLayoutParams(createLayoutParams(context, this.data.getWidth(), this.data.getHeight()));

            // setInitialScale takes a percentage. Density 2.0 gives 200, so the page is drawn at
            // the same dp scale as the layout size.
            adWebView.setInitialScale((int) (DisplayMetricsUtil.getDensity(this.context) * 100));
            adWebView.setVerticalScrollbarOverlay(true);

            // With a null base URL the WebView uses about:blank as the page's origin.
            adWebView.loadDataWithBaseURL(null, this.data.getHtml(), "text/html", "utf-8", null);
        }

        return adWebView;
    }

    private boolean isAdStatus(String status) {
        YJAdLogger.debug("AD status is : " + ((status == null) ? "null" : status));
        return (status != null && status.equals("isad")) ? true : false;
    }

    private WebViewClient createWebViewClient() {

        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only links starting with a ydninfo scheme use the SDK browser with the B cookie.
                // Every other link skips it.
                if (isYdnInfoUrl(url)) {
                    String httpUrl = toHttpUrl(url);

                    try {
                        BrowserLauncher.openBrowser(context, httpUrl, bCookie);
                    } catch (ActivityNotFoundException e) {
                        // The SDK browser activity could not be started, so the converted http(s)
                        // link is still opened with a plain view intent.
                        YJAdLogger
                                .warn("Failed to open YJAdSdkBrowserActivity. Please check your AndroidManifest.xml.");
                        openUrl(context, httpUrl);
                    }

                } else {
                    openUrl(context, url);
                }
                // Returning true stops the WebView from loading the link itself, so the banner
                // never navigates away from its HTML.
                return true;
            }

        };

        return client;
    }

    private boolean isYdnInfoUrl(String url) {
        return url.matches("^ydninfos://.*$") || url.matches("^ydninfo://.*$");
    }

    // Maps the ydninfo(s) schemes back to plain http(s)
    private String toHttpUrl(String url) {
        return url.replace("ydninfos://", "https://").replace("ydninfo://", "http://");
    }

    private void openUrl(Context context, String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such as
        // an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the link, it is only logged and the click is dropped.
            YJAdLogger.warn("Failed to open " + url);
        }
    }

    private FrameLayout.LayoutParams createLayoutParams(Context context, int width, int height) {
        // Sizes are in dp and multiplied by density, then truncated by the int cast. At density
        // 2.0, width 320 and height -1 give 640 by 100 pixels. A negative width yields
        // MATCH_PARENT, which is -1 and survives the cast unchanged.
        double displayWidth = isValidSize(width) ? (double) width * DisplayMetricsUtil.getDensity(context)
                : FrameLayout.LayoutParams.MATCH_PARENT;
        double displayHeight = isValidSize(height) ? (double) height * DisplayMetricsUtil.getDensity(context)
                : 50.0 * DisplayMetricsUtil.getDensity(context);

        return new FrameLayout.LayoutParams((int) displayWidth, (int) displayHeight);
    }

    private boolean isValidSize(int size) {
        // Zero counts as valid, so a 0 dp size gives a 0-pixel side instead of the default.
        return size >= 0 ? true : false;
    }

}
