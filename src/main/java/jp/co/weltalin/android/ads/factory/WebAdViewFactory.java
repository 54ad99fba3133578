/*
 * Turns one parsed YDN banner into a WebView: createView checks the status, sizes the view in
 * density-scaled pixels and loads the banner HTML, returning null when there is nothing to show.
 * Clicks never load in place. ydninfo and ydninfos links are rewritten to http and https and
 * handed to BrowserLauncher with the stored cookie, and other URLs go to an ACTION_VIEW intent.
 * The context and cookie are read again on every click, not only during createView.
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
import jp.co.weltalin.android.ads.data.YdnBannerData;
import jp.co.weltalin.android.ads.util.BrowserLauncher;
import jp.co.weltalin.android.ads.util.DisplayMetricsUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

/**
 *
 * YDN広告のバナーデータからWebViewを使った広告ビューを生成するクラス。
 *
 */
public class WebAdViewFactory {

    private Context  context = null;
    private YdnBannerData adData = null;
    private String   bCookie  = null;

    public WebAdViewFactory(Context context, YdnBannerData adData, String bCookie) {
        this.context = context;
        this.adData = adData;
        this.bCookie = bCookie;
    }


    /**
     * WebViewを使った広告表示用のViewを生成する。
     *
     * @return 生成したWebView
     */
    public View createView() {

        // Stays null and is returned as is when the data is missing or its status is not an ad.
        AdWebView webView = null;

        if (adData != null && isAdStatus(adData.getStatus())) {

            webView = new AdWebView(context);

            // Set WebViewClient
            webView.setWebViewClient(createWebViewClient());

            // Set WebView properties
            WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setVerticalScrollbarOverlay(true);

            // Set LayoutParams to WebView
            FrameLayout.LayoutParams params = createLayoutParams(context, adData.getWidth(), adData.getHeight());
            webView.setLayoutParams(params);

            // Load Ad html.
            webView.loadDataWithBaseURL(null, adData.getHtml(), "text/html" , "utf-8", null);
        }

        return webView;
    }

    /**
     * Only the exact, case-sensitive string "isad" counts; null is logged as the word null and
     * rejected.
     */
    private boolean isAdStatus(String status) {
        YJAdLogger.debug("AD status is : " + ((status == null) ? "null" : status));
        return status != null && status.equals("isad");
    }

    private WebViewClient createWebViewClient() {

    	return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	if (isCustomScheme(url)) {
            		// For YJAdSdkBrowserActivity
            		String replacedUrl = convertScheme(url);
            		try {
        				BrowserLauncher.openBrowser(context, replacedUrl, bCookie);
        			} catch (ActivityNotFoundException e) {
        				YJAdLogger.warn("Failed to open YJAdSdkBrowserActivity. Please check your AndroidManifest.xml.");
        				// If the browser activity cannot be started, the already rewritten http or
        				// https URL still opens through the external-viewer path.
        				openUrl(context, replacedUrl);
        			}

            	} else {
            		// For External Browser
            		openUrl(context, url);
            	}

                // Returning true keeps the WebView on the banner for every URL, including ones
                // that failed to open.
                return true;
            }
    	};
    }

    private boolean isCustomScheme(String url) {
		// The scheme must sit at the very start of the URL and match in lower case.
		return url.matches("^ydninfos://.*$") || url.matches("^ydninfo://.*$");
	}

    private String convertScheme(String url) {
		// ex) "ydninfos://" -> "https://"
		//     "ydninfo://" -> "http://"
		return url.replace("ydninfos://", "https://").replace("ydninfo://", "http://");
	}

    private void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent start from a Context that is not an Activity, which Android
		// otherwise refuses.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			YJAdLogger.warn("Failed to open " + url);
		}
    }

    private FrameLayout.LayoutParams createLayoutParams(Context context, int width, int height) {
    	// Sizes are dp scaled to pixels: width 320 at density 2.0 gives 640. A negative width
    	// becomes MATCH_PARENT, and a negative height becomes 50dp, which is 150 px at density
    	// 3.0.
    	double layoutWidth =
    			(isValidSize(width)) ? width * DisplayMetricsUtil.getDensity(context) : FrameLayout.LayoutParams.MATCH_PARENT;
    	// Default banner height is 50dp
    	double layoutHeight =
    			(isValidSize(height)) ? height * DisplayMetricsUtil.getDensity(context) : 50.0 * DisplayMetricsUtil.getDensity(context);

        // The int cast truncates, so 320 × 1.33 = 425.6 becomes 425.
        return new FrameLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
    }

	private boolean isValidSize(int imageSize) {
		// Zero counts as valid, so a zero width or height yields a zero-pixel layout rather than
		// the fallback.
		return imageSize >= 0;
	}

}
