/*
 * Builds a WebView that shows a premium banner's image across the full width, wrapped in a small
 * HTML page, and opens the banner's link when touched. createView returns null unless the data is
 * not null, its status is "isad" and its image URL is set. The image address gets a random query
 * suffix, is HTML-encoded and inserted into a template page. The view's height comes from the data
 * in dp. A touch-down starts a new thread that sends a view intent for the link URL.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.util.Random;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.PremiumBannerData;
import jp.co.weltalin.android.ads.util.DisplayMetricsUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

public class PremiumBannerFactory {

    private Context context = null;
    private PremiumBannerData data = null;

    public PremiumBannerFactory(Context context, PremiumBannerData data) {
        this.context = context;
        this.data = data;
    }

    public View createView() {
        AdWebView adWebView = null;

        if (this.data != null && isAdStatus(this.data.getStatus())) {
            if (this.data.getImageUrl() == null) {
                YJAdLogger.warn("BannerPortrait link does not exist.");
            } else {
                adWebView = new AdWebView(this.context);
                // A transparent background lets the parent show through wherever the image does
                // not cover the view.
                adWebView.setBackgroundColor(Color.TRANSPARENT);
                // Cached resources are used even when expired. The random suffix still gives the
                // image a new URL on each build.
                adWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                adWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                // MATCH_PARENT is -1, so it fails isValidSize and passes through unchanged. A
                // height of -1 becomes 50 dp, for example 150 pixels at density 3.0.
                adWebView.setLayoutParams(createLayoutParams(context, FrameLayout.LayoutParams.MATCH_PARENT, this.data.getHeight()));

                String html = buildHtml(this.data.getImageUrl());
                // The about:blank base gives the template page an origin. The image URL inside it
                // is absolute, so nothing depends on the base.
                adWebView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
                adWebView.setOnTouchListener(createTouchListener(this.data));
            }
        }

        return adWebView;
    }

    private FrameLayout.LayoutParams createLayoutParams(Context context, int width, int height) {
        double displayWidth = isValidSize(width) ? (double) width * DisplayMetricsUtil.getDensity(context)
                : FrameLayout.LayoutParams.MATCH_PARENT;
        double displayHeight = isValidSize(height) ? (double) height * DisplayMetricsUtil.getDensity(context)
                : 50.0 * DisplayMetricsUtil.getDensity(context);

        return new FrameLayout.LayoutParams((int) displayWidth, (int) displayHeight);
    }

    private View.OnTouchListener createTouchListener(final PremiumBannerData bannerData) {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN opens the link, so the link opens as the finger lands, once per
                // touch. Moves and the lift do nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String link = bannerData.getLinkUrl();
                    // isEmpty covers both null and "", so a banner without a link ignores touches.
                    if ( !TextUtils.isEmpty(link)) {
                        openUrlInBackground(link);
                    }
                }                
                
                // Returning true consumes every touch event, so the page itself never sees taps or
                // scrolls.
                return true;
            }
        };

        return listener;
    }
    
    private void openUrlInBackground(final String link) {
        // Each qualifying touch starts its own thread, which only calls startActivity and then
        // ends.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                openUrl(link);
            }
        });
        
        thread.start();
    }

    private void openUrl(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // addFlags keeps any other flags on the intent. NEW_TASK lets a context that is not an
        // Activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            YJAdLogger.warn("Failed to open " + link);
        }
    }

    private boolean isValidSize(int size) {
        return size >= 0 ? true : false;
    }

    private double randomVersion() {
        return (double) (new Random().nextInt(900000));
    }

    private boolean isAdStatus(String status) {
        YJAdLogger.debug("AD status is : " + ((status == null) ? "null" : status));
        return (status != null && status.equals("isad")) ? true : false;
    }

    private String buildHtml(String imageUrl) {
        // The page defines getMessage, which returns the hidden div's text. That text is "ok", or
        // "error" once the image's onError handler runs.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" /><script>"
                + "function getMessage() {return document.getElementById('message').innerHTML;}"
                + "</script></head><body style='margin:0;padding:0;'><img src='#AD_IMAGE_URL#' onError='document.getElementById(\"message\").innerHTML=\"error\"' width=\"100%\" height=\"100%\"/><div id='message' style='display:none;'>ok</div></body></html>";
        
        // htmlEncode turns &, <, >, and quotes into entities, so the URL stays inside the
        // single-quoted src attribute. An & in the query becomes &amp;, which the page reads back
        // as &.
        return html.replace("#AD_IMAGE_URL#", TextUtils.htmlEncode(appendVersion(imageUrl)));
    }

    // Adds a random query suffix so the image is fetched fresh
    private String appendVersion(String url) {
        // The suffix is appended with "?" whatever the URL holds, so the image address always gets
        // a new value for each built view.
        return url + "?v" + randomVersion();
    }
}
