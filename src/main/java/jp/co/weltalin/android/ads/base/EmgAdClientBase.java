/*
 * Loads an emergency earthquake/tsunami ad and hands it out as named FrameLayouts. loadAd checks
 * the INTERNET permission and the ad unit ID, then calls AdRequester with the token, user
 * attributes, debug flag and entry point. A successful response is handled in a Runnable posted to
 * the main looper. That Runnable accepts only the "emg" ad type, builds a map of layouts keyed by
 * "MEM", "MEM2" and "MEM3", and reports loaded or no-ad. Every outcome reaches requestListener
 * through a further post to the main looper. The getters read the map, and destroy empties its
 * layouts and drops it.
 */
package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Map;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.data.AdLinkData;
import jp.co.weltalin.android.ads.factory.AppliBannerMapFactory;
import jp.co.weltalin.android.ads.request.aag.AdRequestCallback;
import jp.co.weltalin.android.ads.request.aag.AdRequester;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.util.WebViewTimers;
import jp.co.weltalin.android.ads.util.YJAdLogger;

/**
 * 緊急地震/津波速報広告のクラス.
 * このクラスを利用することで、緊急地震/津波速報広告を取得し、表示・削除を行うことができます。<BR>
 * {@link #setAdUnitId(String)}を使って広告ユニットIDを登録後、
 * {@link #loadAd()}を呼び出すことで、緊急広告の取得が開始されます。<BR>
 * 緊急広告の取得後は、{@link #getMem()}、
 * {@link #getMem2()}などを呼び出すことで、
 * 緊急広告表示用VIEWを取得することができます。<BR>
 */
public abstract class EmgAdClientBase {
    /**
     * リクエストリスナー.<BR>
     * 緊急広告データのロードに成功/失敗した結果を通知を受け取るためのリスナーです。<BR>
     */
    protected YJAdRequestListener requestListener;

    /**
     * コンテキスト.<BR>
     */
    protected Context context;

    /**
     * 枠ID.
     */
    protected String adUnitId;

    /**
     * アクセストークン.
     */
    protected String accessToken;

    /**
     * ユーザー属性.
     */
    protected AdLinkData userAttributes;

    /**
     * VIEWのマップ.
     */
    protected Map<String, FrameLayout> memViews = null;

    /**
     * 疎通確認モード.
     */
    protected boolean debug = false;

    /**
     * 遷移先PV識別情報.
     */
    protected String targetEntryPoint = null;

    /**
     * アプリ内ブラウザの遷移用インテント.<BR>
     */
    protected Intent inAppBrowserIntent = null;

    /**
     * アプリ内ブラウザへURLを渡す際の引数の名前.<BR>
     */
    protected String inAppBrowserExtraName = null;

    /**
     * サポートするAd Type.
     */
    private static final String[] supportedAdTypes = {
            "emg"
    };

    /**
     * The ID may be null here. In that case each loadAd reports a failure until setAdUnitId
     * supplies one.
     */
    protected EmgAdClientBase(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * 緊急地震/津波広告の読み込み処理.<BR>
     */
    protected synchronized void loadAd() {
        YJAdLogger.debug("[ START AD REQUEST ]");
        // The permission check comes first, so no request is sent without INTERNET. Like every
        // other failure here, it uses code -1 and reaches the app only if a listener is set.
        if (!checkGrantedPermission(context, android.Manifest.permission.INTERNET)) {
            String errorString = "Missing permission: " + android.Manifest.permission.INTERNET;
            YJAdLogger.warn(errorString);
            failedCallback(new YJAdSdkErrorInfo(-1, errorString));
            return;
        }

        // Only null is rejected. An empty string passes on to the request.
        final String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            String errorString = "Ad unit ID is null";
            YJAdLogger.warn(errorString);
            failedCallback(new YJAdSdkErrorInfo(-1, errorString));
            return;
        }

        // The Runnable below does not take this object's lock, so memViews is written outside the
        // synchronization that loadAd and destroy use.
        AdRequestCallback adRequestCallback = new AdRequestCallback() {
            @Override
            public void onSuccess(AdResponse response) {
                // メインスレッドで処理するためHandlerを挟みます
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact string "emg" passes. Any other type is reported as a
                        // failure and leaves memViews as it was.
                        if (!isSupportAdType(response.getAdType())) {
                            String errorString = "YJEmgClient does not support this AdType : " + response.getAdType();
                            YJAdLogger.warn(errorString);
                            failedCallback(new YJAdSdkErrorInfo(-1,
                                    errorString));
                            return;
                        }

                        // The new map replaces any earlier one. The in-app browser settings are
                        // read at this point, when the response is handled, not when loadAd was
                        // called.
                        memViews = new AppliBannerMapFactory(context, response, inAppBrowserIntent, inAppBrowserExtraName).createLayouts();

                        // No layout to show (no entries, none with an ad, or unparsable entries)
                        // is reported as no available ad.
                        if (memViews == null || Collections.frequency(memViews.values(), null) == memViews.size()) {
                            // Worked cases: {MEM: null, MEM2: null} counts 2 nulls against size 2,
                            // so this branch runs. An empty map counts 0 against 0, so it runs
                            // too. {MEM: view, MEM2: null} counts 1 against 2, so loading
                            // succeeds.
                            notExistCallback();
                            return;
                        }

                        // loadedCallback posts again, so onLoaded runs in a later main-thread
                        // message, after this Runnable has returned.
                        loadedCallback();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A transport-level failure leaves memViews untouched, so views from an earlier
                // load stay reachable.
                failedCallback(new YJAdSdkErrorInfo(-1,
                        "AAG Request Error"));
            }
        };

        // The token, attributes, debug flag and entry point are captured now. Setter calls made
        // afterwards affect only later loads.
        AdRequester.requestAd(context, adUnitId, this.accessToken, this.userAttributes, this.debug,
                adRequestCallback, targetEntryPoint);
    }

    /**
     * 緊急地震/津波広告の削除処理.<BR>
     * 緊急地震/津波広告の、MEM,MEM2,MEM3のViewを削除します。
     * このメソッドの呼び出しによって、その後の広告の再利用はできません。<BR>
     * したがって、Activityライフサイクルの破棄などとあわせて呼び出すようにしてください。<BR>
     *
     */
    protected synchronized void destroy() {
        // Each named layout loses its children first, then the map is emptied and dropped. After
        // that, the getters return null and the has methods return false. A second call does
        // nothing.
        if (this.memViews != null) {
            destroyMemView("MEM");
            destroyMemView("MEM2");
            destroyMemView("MEM3");

            this.memViews.clear();
            this.memViews = null;
        }
    }

    /**
     * 指定のMEMレイアウトを削除するメソッド.<BR>
     *
     * @param adSizeName MEMやMEM2などのAdSize分類
     */
    protected void destroyMemView(String adSizeName) {
        // A name missing from the map, or mapped to null, is skipped.
        if (this.memViews != null) {
            FrameLayout adView = this.memViews.get(adSizeName);
            if (adView != null) {
                // This empties the layout only. The FrameLayout itself stays wherever the app
                // attached it.
                adView.removeAllViews();
            }
        }
    }

    /**
     * ロード完了時に、RequestListenerにコールバック.
     */
    protected void loadedCallback() {
        // The outer check decides whether to post at all, and the inner check re-reads the field
        // when the message runs. A listener cleared in between hears nothing. A listener set after
        // this call has returned gets no notice of this result.
        if(requestListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestListener != null) {
                        requestListener.onLoaded();
                    }
                }
            });
        }
    }

    /**
     * 広告が存在しない時に、RequestListenerにコールバック.
     */
    protected void notExistCallback() {
        // Same two-stage listener check as loadedCallback. This callback is reached when no layout
        // in the map is non-null.
        if(requestListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestListener != null) {
                        requestListener.onNotExistAvailableAd();
                    }
                }
            });
        }
    }

    /**
     * ロード失敗時に、RequestListenerにコールバック.
     *
     * @param errorInfo エラー情報
     */
    protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
        // Same two-stage listener check. The error object is final so the posted Runnable can
        // capture it.
        if(requestListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestListener != null) {
                        requestListener.onFailed(errorInfo);
                    }
                }
            });
        }
    }

    /**
     * MEM用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getMem() {
        // Returns null before any load, after destroy, or when the map holds null for "MEM".
        return getViewFromEmgMap("MEM");
    }

    /**
     * MEM2用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getMem2() {
        return getViewFromEmgMap("MEM2");
    }

    /**
     * MEM3用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getMem3() {
        return getViewFromEmgMap("MEM3");
    }

    /**
     * EARTH用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getEarth() {
        // Another name for the MEM slot. Both return the same layout.
        return getMem();
    }

    /**
     * TSUNAMI用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getTsunami() {
        // Another name for the MEM2 slot.
        return getMem2();
    }

    /**
     * EMERGENCY用のビューを取得します.<BR>
     *
     * @return {@link FrameLayout}
     */
    protected FrameLayout getEmergency() {
        // Another name for the MEM3 slot.
        return getMem3();
    }

    /**
     * 緊急広告のマップ中から指定緊急広告枠のビューを取得するメソッド.<BR>
     *
     *
     * @param adSizeName MEM、MEM2、MEM3などの緊急枠名
     * @return FrameLayout ビュー（存在しない場合はnull)
     */
    protected FrameLayout getViewFromEmgMap(String adSizeName) {
        // Null-safe lookup. Keys are matched exactly, so an unknown name gives null.
        if (this.memViews == null) return null;
        return this.memViews.get(adSizeName);
    }

    /**
     * MEM用の緊急広告の存在チェックメソッド.<BR>
     *
     *
     * @return boolean 緊急広告が存在すればtrue、そうでなければfalseを返します。
     */
    protected boolean hasMem() {
        // True only while the map holds a non-null layout under "MEM".
        return getMem() != null;
    }

    /**
     * MEM2用の緊急広告の存在チェックメソッド.<BR>
     *
     *
     * @return boolean 緊急広告が存在すればtrue、そうでなければfalseを返します。
     */
    protected boolean hasMem2() {
        return getMem2() != null;
    }

    /**
     * MEM3用の緊急広告の存在チェックメソッド.<BR>
     *
     *
     * @return boolean 緊急広告が存在すればtrue、そうでなければfalseを返します。
     */
    protected boolean hasMem3() {
        return getMem3() != null;
    }

    /**
     * 広告ユニットIDを取得します.
     *
     * @return 広告ユニットID
     */
    protected String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * 広告ユニットIDを設定します.<BR>
     *
     * @param adUnitId 広告ユニットID
     */
    protected void setAdUnitId(String adUnitId) {
        // The ID is logged as given.
        this.adUnitId = adUnitId;
        YJAdLogger.debug("Set AdUnitID : " + adUnitId);
    }

    /**
     * アクセストークンを取得します.<BR>
     *
     * @return アクセストークン
     */
    protected String getAccessToken() {
        return accessToken;
    }

    /**
     * アクセストークンを設定します.<BR>
     *
     * @param accessToken アクセストークン
     */
    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // The token itself is never logged. Only whether it is null is shown.
        YJAdLogger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
    }

    /**
     * アクセストークンをクリアします.
     */
    protected void clearAccessToken() {
        // This goes through the setter, so the change is logged as "null".
        setAccessToken(null);
    }

    /**
     * ユーザーの年代を設定します.<BR>
     *
     * @param age 年代
     */
    protected void setUserAge(String age) {
        if (userAttributes == null) {
            userAttributes = new AdLinkData();
        }
        // Age goes into one lazily created AdLinkData that gender and area share. It is logged
        // unmasked.
        userAttributes.setAge(age);
        YJAdLogger.debug("Set User Age : " + age);
    }

    /**
     * ユーザーの性別を設定します.<BR>
     *
     * @param gender 性別
     */
    protected void setUserGender(String gender) {
        // Uses the same lazily created AdLinkData as setUserAge and setUserArea, so earlier
        // attributes are kept.
        if (userAttributes == null) {
            userAttributes = new AdLinkData();
        }
        userAttributes.setGender(gender);
        YJAdLogger.debug("Set User Gender : " + gender);
    }

    /**
     * ユーザーの地域を設定します.<BR>
     *
     * @param area 地域
     */
    protected void setUserArea(String area) {
        if (userAttributes == null) {
            userAttributes = new AdLinkData();
        }
        userAttributes.setArea(area);
        YJAdLogger.debug("Set User Area : " + area);
    }

    /**
     * 疎通確認モード状態取得.<BR>
     *
     * @return 疎通確認モードならtrue / 疎通確認モードでないならfalse
     */
    protected boolean isDebug() {
        return this.debug;
    }

    /**
     * 疎通確認モードの状態設定.<BR>
     *
     * @param value 疎通確認モードを有効化するならtrue / 疎通確認モードを無効化するならfalse
     */
    protected void setDebug(boolean value) {
        // Read by the next loadAd and passed to the request.
        this.debug = value;
        YJAdLogger.debug("Set Debug : " + value);
    }

    /**
     * リクエストリスナーを取得します.
     *
     * @return リクエストリスナー
     */
    protected YJAdRequestListener getYJAdRequestListener() {
        return this.requestListener;
    }

    /**
     * リクエストリスナーを設定します.<BR>
     *
     * @param listener リクエストリスナー
     */
    protected void setYJAdRequestListener(YJAdRequestListener listener) {
        // The field is read again when each posted callback runs. A listener set after loadAd but
        // before a result is posted still receives that result.
        this.requestListener = listener;
    }

    /**
     * 遷移先ページのPV識別情報を取得します.
     *
     * @return 遷移先ページのPV識別情報
     */
    protected String getTargetEntryPoint() {
        return this.targetEntryPoint;
    }

    /**
     * 遷移先ページのPV識別情報設定.<BR>
     *
     * @param value 遷移先ページのPV識別情報
     */
    protected void setTargetEntryPoint(String value) {
        this.targetEntryPoint = value;
    }

    /**
     * The flag is held by WebViewTimers through static calls. Locking this instance does not
     * serialize it against other clients.
     */
    protected synchronized boolean getNeedWebViewResumeTimers() {
        return WebViewTimers.isTimersEnabled();
    }

    protected synchronized void setNeedWebViewResumeTimers(boolean needWebViewResumeTimers) {
        // The change goes straight into WebViewTimers rather than into a field of this client.
        WebViewTimers.setTimersEnabled(needWebViewResumeTimers);
        YJAdLogger.debug("Set ResumeTimers Flag : " + needWebViewResumeTimers);
    }

    /**
     * アプリ内ブラウザの遷移用インテントの取得.<BR>
     *
     * @return アプリ内ブラウザの遷移用インテント
     */
    protected Intent getInAppBrowserIntent() {
        return this.inAppBrowserIntent;
    }

    /**
     * アプリ内ブラウザの遷移用インテントの変更.<BR>
     *
     * @param intent アプリ内ブラウザの遷移用インテント
     */
    protected void setInAppBrowserIntent(Intent intent) {
        // Read when a response is handled, so a change made after loadAd can still affect the
        // layouts that load builds.
        this.inAppBrowserIntent = intent;
    }

    /**
     * アプリ内ブラウザへURLを渡す際の引数の名前の取得.<BR>
     *
     * @return アプリ内ブラウザへURLを渡す際の引数の名前
     */
    protected String getInAppBrowserExtraName() {
        return this.inAppBrowserExtraName;
    }

    /**
     * アプリ内ブラウザへURLを渡す際の引数の名前の変更.<BR>
     *
     * @param name アプリ内ブラウザへURLを渡す際の引数の名前
     */
    protected void setInAppBrowserExtraName(String name) {
        this.inAppBrowserExtraName = name;
    }

    /**
     * アプリ内ブラウザの遷移用インテント変更.<BR>
     *
     * @param intent アプリ内ブラウザの遷移用インテント
     */
    protected void setInAppBrowser(Intent intent) {
        // The extra name is left unchanged.
        setInAppBrowserIntent(intent);
    }

    /**
     * アプリ内ブラウザの遷移用インテント変更.<BR>
     *
     * @param intent アプリ内ブラウザの遷移用インテント
     * @param name アプリ内ブラウザへURLを渡す際の引数の名前
     */
    protected void setInAppBrowser(Intent intent, String name) {
        setInAppBrowserIntent(intent);
        setInAppBrowserExtraName(name);
    }

    /**
     * パーミッションが許可されているかチェックします.
     *
     * @param context コンテキスト
     * @param permission 許容可否を決定するパーミッション名
     * @return 許容されたならtrue, 許容されなかったならfalse
     */
    protected static boolean checkGrantedPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also checks the calling process during IPC. Otherwise it
        // checks this app.
        int checkResult = context.checkCallingOrSelfPermission(permission);
        if (checkResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * サポートするAd Typeか判定.
     *
     * @param adType Ad Type
     * @return サポートするAd Typeならtrue / サポートしないAd Typeならfalse
     */
    protected static boolean isSupportAdType(String adType) {
        // A case-sensitive linear scan over the supported list, which here holds only "emg".
        for (String supportedAdType : supportedAdTypes) {
            if (adType.equals(supportedAdType)) {
                return true;
            }
        }
        return false;
    }
}
