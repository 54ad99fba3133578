/*
 * Takes the link and an optional cookie from the launching Intent, as BrowserLauncher builds it,
 * stores the cookie, and then loads the page in a new WebView.
 */
package jp.co.weltalin.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * SDKのアプリ内ブラウザ。<br>
 * IntentのURLをWebViewで表示し、extraの"bcookie"をそのURLのCookie(bc2)として送る。
 */
public class YJAdSdkBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getDataString();
        String bCookie = getIntent().getStringExtra("bcookie");
        if (bCookie != null) {
            // The cookie must be stored before loadUrl so that the first request carries it; it
            // applies only to this page's URL.
            CookieManager.getInstance().setCookie(url, "bc2=" + bCookie);
        }
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
        // another browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
