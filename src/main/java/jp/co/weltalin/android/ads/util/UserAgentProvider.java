/*
 * Builds the HTTP User-Agent string by appending a fixed SDK token and version to the device's
 * default WebView user agent. init must run first: it loads the base string once and sets the
 * version. getUserAgent returns null until both values are non-empty. The base comes from the API
 * 17 static getter on newer releases, from a reflected settings constructor on older ones, and
 * from a real WebView's settings if reflection fails.
 */
package jp.co.weltalin.android.ads.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public class UserAgentProvider
{
    /**
     * Loaded only once, because initBaseUserAgent fills it only while it is null; later init calls
     * keep the first value.
     */
    private static String baseUserAgent; // WebViewのデフォルト文字列など

    private static String sdkVersion; // Ad SDKバージョン文字列

    public static void init(Context context)
    {
        initBaseUserAgent(context);
        initSdkVersion();
    }

    /**
     * User Agent文字列を取得する
     *
     * @return User Agent文字列
     */
    public static String getUserAgent()
    {
        // Returns null rather than a partial string, e.g. before init has run or when the WebView
        // reported an empty agent.
        return !TextUtils.isEmpty(baseUserAgent) && !TextUtils.isEmpty(sdkVersion) ? buildUserAgent() : null;
    }

    private static void initBaseUserAgent(Context context)
    {
        if (baseUserAgent == null)
        {
            baseUserAgent = loadBaseUserAgent(context);
        }
    }

    private static void initSdkVersion()
    {
        sdkVersion = "4.0.6";
    }

    /**
     * Android SDKバージョンによって、WebViewの「デフォルトの」User Agent文字列を取得する
     * UA文字列が取得できない場合、WebViewのUser Agent文字列をそのまま使う
     *
     * @param context
     *            コンテキスト
     */
    private static String loadBaseUserAgent(Context context)
    {
        String result;
        // API 17 and up use the public static getter. Below that, a settings object is built
        // through a non-public constructor with a null WebView, and its agent string is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            result = DefaultUserAgentSource.getDefaultUserAgent(context);
        }
        else
        {
            Constructor<? extends WebSettings> constructor;
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    constructor = getWebSettingsConstructor();
                }
                else
                {
                    constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                }
                // The finally block resets accessibility even when newInstance throws.
                constructor.setAccessible(true);
                try
                {
                    final WebSettings webSettings = constructor.newInstance(context, null);
                    result = webSettings.getUserAgentString();
                }
                finally
                {
                    constructor.setAccessible(false);
                }
            }
            catch (Exception ex)
            {
                // Any reflection failure, such as a missing class or constructor, falls back to
                // building a real WebView just to read its agent string.
                WebView webView = new WebView(context);
                WebSettings webSettings = webView.getSettings();
                result = webSettings.getUserAgentString();
            }
        }
        return result;
    }

    private static Constructor<? extends WebSettings> getWebSettingsConstructor()
            throws ClassNotFoundException, NoSuchMethodException
    {
        final Class<? extends WebSettings> webSettingsClassicClass;
        webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic").asSubclass(WebSettings.class);
        final Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
        final Constructor<? extends WebSettings> constructor;
        constructor = webSettingsClassicClass.getDeclaredConstructor(Context.class, webViewClassicClass);
        return constructor;
    }

    private static String buildUserAgent()
    {
        // E.g. a base of "Mozilla/5.0 (Linux; ...)" gives "Mozilla/5.0 (Linux; ...)
        // YJAd-ANDROID/4.0.6".
        return baseUserAgent + " YJAd-ANDROID" + '/' + sdkVersion;
    }

    /**
     * Keeps the API 17 call in its own class, which is reached only through the version-checked
     * branch in loadBaseUserAgent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static class DefaultUserAgentSource
    {
        private static String getDefaultUserAgent(Context context)
        {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
