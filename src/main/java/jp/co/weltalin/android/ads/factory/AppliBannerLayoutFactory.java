/*
 * Wraps an Appli banner's HTML in a WebView inside a new FrameLayout, filling the parent's width
 * and sized to its content. createLayout returns null when the data is null or its HTML is empty.
 * Every link the page tries to load is handed out of the view. It goes to the caller's intent when
 * one was given, with a plain view intent as fallback, or straight to a view intent when none was
 * given.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.AppliAdData;
import jp.co.weltalin.android.ads.util.YJAdLogger;

public class AppliBannerLayoutFactory {

    private Context context = null;
    private AppliAdData data = null;
    /**
     * The same Intent object is changed and started on every click, so each click overwrites the
     * data or extra left by the one before.
     */
    private Intent intent = null;
    /**
     * A null name puts the clicked URL in the intent's data. Any other name carries it as a string
     * extra under that key.
     */
    private String extraName = null;

    public AppliBannerLayoutFactory(Context context, AppliAdData data, Intent intent, String extraName) {
        this.context = context;
        this.data = data;
        this.intent = intent;
        this.extraName = extraName;
    }

    public FrameLayout createLayout() {
        AdWebView adWebView = null;
        FrameLayout frame = null;
        
        // TextUtils.isEmpty treats null and "" alike, so either one yields a null layout.
        if (this.data != null && !TextUtils.isEmpty(this.data.getHtml())) {
            adWebView = new AdWebView(this.context);
            adWebView.setWebViewClient(createWebViewClient());

            // With caching off, resources the HTML refers to are fetched from the network, not the
            // WebView cache.
            adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            adWebView.setVerticalScrollbarOverlay(true);

            adWebView.setLayoutParams(createLayoutParams());
            
            adWebView.loadDataWithBaseURL(null, this.data.getHtml(), "text/html", "utf-8", null);
            
            // The WebView is placed in its own FrameLayout, so callers always receive a
            // FrameLayout or null.
            frame = new FrameLayout(this.context);
            frame.addView(adWebView);
        }
        return frame;
    }

    private WebViewClient createWebViewClient() {

        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no intent the URL goes straight to a view intent. With one, a missing
                // handler for it falls back to that same view intent.
                if (AppliBannerLayoutFactory.this.intent == null) {
                    openUrl(context, url);
                } else {
                    try {
                        launchIntent(url);
                    } catch (ActivityNotFoundException e) {
                        openUrl(context, url);
                    }
                }

                // Returning true keeps the WebView from navigating, so the banner page stays
                // loaded.
                return true;
            }

        };

        return client;
    }
    
    // Without an extra name the URL becomes the intent data, otherwise it is passed as an extra under that name
    private void launchIntent(String uri) {
        if( this.extraName == null ) {
            this.intent.setData(Uri.parse(uri));
        } else {
            this.intent.putExtra(extraName, uri);
        }
        
        // setFlags replaces any flags the caller put on the intent with NEW_TASK alone. That flag
        // lets a non-Activity context start it.
        this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(this.intent);
    }


    private void openUrl(Context context, String uri) {        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, it is only logged and the click is dropped.
            YJAdLogger.warn("Failed to open " + uri);
        }
    }


    private FrameLayout.LayoutParams createLayoutParams() {
        // The width always fills the parent, and WRAP_CONTENT lets the height follow the loaded
        // page.
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

}
