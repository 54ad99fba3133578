/*
 * Loads native ads, keeps them in a sorted list, and hands them out one by one. loadAd checks the
 * permission and the ad unit ID, then requests ads through AdRequester. On success, a Runnable
 * posted to the main looper validates the ad type and parses the ads. It records the type and
 * BCookie, sorts by order or rank, and sends an install-check beacon. For appli_native it also
 * removes ads for apps already installed. The result is stored as nativeAds together with a fresh
 * adIterator. Each next() call then returns the following ad and sends its impression beacon. The
 * BCookie holder is static, so it is shared by every instance and used when the browser is opened.
 */
package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.data.ResettableString;
import jp.co.weltalin.android.ads.data.AdLinkData;
import jp.co.weltalin.android.ads.parser.NativeAdParser;
import jp.co.weltalin.android.ads.request.aag.AdRequestCallback;
import jp.co.weltalin.android.ads.request.aag.AdRequester;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.request.imps.ImpsBeacon;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckBeacon;
import jp.co.weltalin.android.ads.util.BrowserLauncher;
import jp.co.weltalin.android.ads.util.AdDataUtil;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;
import jp.co.weltalin.android.ads.util.YJAdLogger;

/**
 * ネイティブ広告のクラス.<BR>
 * ネイティブ広告に関する取得、削除を行うためのクラスです。<BR>
 * <BR>
 * {@link #loadAd()}を呼び出すことで、ネイティブ広告の取得が開始されます。<BR>
 * 取得後には{@link #next()}を使って取得した広告データを取得できます。<BR>
 */
public abstract class NativeAdClientBase {
    /**
     * リクエストリスナー.<BR>
     * 広告データのロードに成功/失敗した結果を通知を受け取るためのリスナーです。<BR>
     */
    protected YJAdRequestListener requestListener;
    /**
     * コンテキスト.<BR>
     */
    protected Context context;
    /**
     * YJNativeAdDataのリスト.<BR>
     * AAGのレスポンスより生成したネイティブ広告データのListです。<BR>
     */
    protected List<YJNativeAdData> nativeAds;
    /**
     * YJNativeAdDataのIterator.<BR>
     * ネイティブ広告データ（YJNativeAdData）を順次取得するためのIteratorです。
     */
    protected Iterator<YJNativeAdData> adIterator;

    /**
     * 枠ID.
     */
    protected String adUnitId;

    /**
     * 広告種別.
     */
    protected String adType;

    /**
     * アクセストークン.
     */
    protected String accessToken;

    /**
     * ユーザー属性.
     */
    protected AdLinkData userAttributes;

    /**
     * 疎通確認モード.
     */
    protected boolean debug = false;

    /**
     * レスポンスから取得したBCookie.
     */
    protected static ResettableString bCookieHolder = new ResettableString();

    /**
     * Sent with the request at loadAd. Changing it later affects only later loads.
     */
    protected String targetEntryPointValue = null;

    /**
     * サポートするAd Type.
     */
    private static final String[] supportedAdTypes = {
            "ydn_native",
            "appli_native"
    };

    /**
     * The ID may be null, in which case loadAd reports a failure until setAdUnitId sets one.
     */
    protected NativeAdClientBase(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * ネイティブ広告の読み込み処理.<BR>
     */
    protected synchronized void loadAd() {
        YJAdLogger.debug("[ START AD REQUEST ]");
        // Checked before any request is made. A missing permission is reported as code -1 through
        // failedCallback.
        if (!checkGrantedPermission(context, android.Manifest.permission.INTERNET)) {
            String errorString = "Missing permission: " + android.Manifest.permission.INTERNET;
            YJAdLogger.warn(errorString);
            failedCallback(new YJAdSdkErrorInfo(-1, errorString));
            return;
        }

        // Only null is rejected here. An empty ID is still sent.
        final String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            String errorString = "Ad unit ID is null";
            YJAdLogger.warn(errorString);
            failedCallback(new YJAdSdkErrorInfo(-1, errorString));
            return;
        }

        // The posted Runnable does not take this object's lock, so nativeAds and adIterator are
        // replaced outside loadAd's synchronization.
        AdRequestCallback adRequestCallback = new AdRequestCallback() {
            @Override
            public void onSuccess(AdResponse response) {
                // メインスレッドで処理するためHandlerを挟みます
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only "ydn_native" and "appli_native" are accepted. Other types are
                        // reported as failures, and the previous ads stay available.
                        if (!isSupportAdType(response.getAdType())) {
                            String errorString = "YJNativeAdClient does not support this AdType : " + response.getAdType();
                            YJAdLogger.warn(errorString);
                            failedCallback(new YJAdSdkErrorInfo(-1,
                                    errorString));
                            return;
                        }

                        // A null result is a failure. An empty list is no available ad.
                        List<YJNativeAdData> parsedAdDataList = NativeAdParser.parseNativeAds(response);

                        // On a parse failure, nativeAds, adIterator, adType and the BCookie all
                        // keep their values from any earlier load.
                        if (parsedAdDataList == null) {
                            String errorString = "Failed to parse AD JSON";
                            YJAdLogger.warn(errorString);
                            failedCallback(new YJAdSdkErrorInfo(-1,
                                    errorString));
                            return;
                        }

                        // adType must be set before sorting, because sort chooses its comparator
                        // from getAdType. The BCookie replaces the static holder shared by all
                        // instances.
                        setAdType(response.getAdType());
                        setBCookie(response.getBc2Data());

                        // sort ads
                        sort(parsedAdDataList);

                        // install check beacon 送信
                        String installCheckUrl = response.getInstallCheckUrl();
                        // TextUtils.isEmpty treats both null and "" as absent, so no beacon is
                        // sent without a URL.
                        if (!TextUtils.isEmpty(installCheckUrl)) {
                            // AdDataから対象となるパッケージ名一覧を抽出
                            List<String> packageNames = AdDataUtil.extractPackageNames(parsedAdDataList);
                            // パッケージ一覧から実際にインストールされているパッケージ一覧を抽出
                            List<String> installedPackageNames = InstalledAppChecker.filterInstalled(context, packageNames);
                            // The beacon lists only the packages found installed. If none are
                            // installed, nothing is sent.
                            if (installedPackageNames.size() > 0) {
                                // beaconの送信
                                InstallCheckBeacon.sendBeacon(context, installCheckUrl, installedPackageNames);
                            } else {
                                YJAdLogger.debug("All apps are not installed");
                            }
                        }

                        // Example: three sorted appli_native ads whose apps are all installed are
                        // filtered down to zero. The branch below then keeps only parsed[0], the
                        // one with the lowest order.
                        if (isAppliNative(response)) {
                            // appli_nativeの場合
                            // 保持対象とする広告一覧からインストール済みの広告を除外
                            nativeAds = InstalledAppChecker.filterUninstalledAds(context, parsedAdDataList);
                            // インストール済みの広告を除外した結果、広告が一つもなくなってしまった場合にはsort済みの最初の広告のみ保持対象として許可
                            if (nativeAds.size() == 0 && parsedAdDataList.size() > 0) {
                                nativeAds.add(parsedAdDataList.get(0));
                            }
                        } else {
                            // For ydn_native, the sorted parsed list is kept whole and becomes the
                            // same object as nativeAds.
                            nativeAds = parsedAdDataList;
                        }

                        // The fresh iterator starts at the first ad and replaces any iterator from
                        // an earlier load.
                        adIterator = nativeAds.iterator();

                        // The empty case calls the listener directly, without a post. It is
                        // already running on the main thread.
                        if (!nativeAds.isEmpty()) {
                            loadedCallback();
                        } else if (requestListener != null) {
                            requestListener.onNotExistAvailableAd();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // The request failure is reported with a fixed message. The stored ads are left as
                // they were.
                failedCallback(new YJAdSdkErrorInfo(-1,
                        "AAG Request Error"));
            }
        };

        // The token, attributes, debug flag and entry point are captured at call time.
        AdRequester.requestAd(context, adUnitId, this.accessToken, this.userAttributes, this.debug,
                adRequestCallback, targetEntryPointValue);
    }

    /**
     * ネイティブ広告の削除処理.<BR>
     * 保持しているネイティブ広告データを破棄します。<BR>
     * このメソッドの呼び出しによって、その後の広告の再利用はできません。<BR>
     * したがって、Activityライフサイクルの破棄などとあわせて呼び出すようにしてください。<BR>
     *
     */
    protected synchronized void destroy() {
        // After this, hasNext returns false and next returns null. Clearing the list also empties
        // the parsed list when the two are the same object.
        if (adIterator != null) {
            adIterator = null;
        }
        if (nativeAds != null) {
            nativeAds.clear();
            nativeAds = null;
        }
    }

    /**
     * 処理対象となるネイティブ広告データが存在するかどうかを確認します.
     * @return 処理対象となるネイティブ広告データが存在する場合はtrue
     */
    protected boolean hasNext() {
        // False before any load, after destroy, or once every ad has been handed out.
        return adIterator != null && adIterator.hasNext();
    }

    /**
     * Iteratorに含まれる次のネイティブ広告データ（YJNativeAdData）を取得します.<BR>
     *
     * @return YJNativeAdData ネイティブ広告データ
     */
    protected YJNativeAdData next() {
        // Callers should check hasNext first. Once the ads run out, Iterator.next throws
        // NoSuchElementException.
        if (adIterator == null) {
            return null;
        }

        YJNativeAdData nextData = adIterator.next();

        // One impression beacon is sent per next() call. An ad without imps_url is still returned,
        // and only a warning is logged.
        String impsUrl = nextData.getImpsUrl();
        if (impsUrl != null) {
            // インプレッションビーコンを送信
            ImpsBeacon.sendBeacon(context, impsUrl, null);
        } else {
            YJAdLogger.warn("imps_url does not exist");
        }

        return nextData;
    }

    /**
     * appli_nativeの広告かどうか.
     *
     * @param response 広告かどうか判定したいレスポンス
     * @return appli_nativeであればtrue, そうでなければfalse
     */
    protected boolean isAppliNative(AdResponse response) {
        // The null check means a response with no ad type simply gives false.
        return response.getAdType() != null && response.getAdType().equals("appli_native");
    }

    /**
     * ロード完了時に、RequestListenerにコールバック.
     */
    protected void loadedCallback() {
        // Checks the listener once before posting and again when the message runs. A listener
        // cleared in between is not called.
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
     * ロード失敗時に、RequestListenerにコールバック.
     *
     * @param errorInfo エラー情報
     */
    protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
        // Same two-stage listener check as loadedCallback. The error object is captured by the
        // posted Runnable.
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
        YJAdLogger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
    }

    /**
     * アクセストークンをクリアします.
     */
    protected void clearAccessToken() {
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
        userAttributes.setAge(age);
        YJAdLogger.debug("Set User Age : " + age);
    }

    /**
     * ユーザーの性別を設定します.<BR>
     *
     * @param gender 性別
     */
    protected void setUserGender(String gender) {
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
        this.debug = value;
        YJAdLogger.debug("Set Debug : " + value);
    }

    protected String getAdType() {
        return this.adType;
    }

    protected void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * Static and synchronized on the class, so reads and replacements are ordered across all
     * instances.
     */
    protected static synchronized String getBCookie() {
        return bCookieHolder.getValue();
    }

    /**
     * Replaces the holder instead of changing it. The last successful load by any instance decides
     * the value.
     */
    protected static synchronized void setBCookie(String cookie) {
        bCookieHolder = new ResettableString(cookie);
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
        this.requestListener = listener;
    }

    /**
     * 遷移先ページのPV識別情報を取得します.
     *
     * @return 遷移先ページのPV識別情報
     */
    protected String getTargetEntryPoint() {
        return this.targetEntryPointValue;
    }

    /**
     * 遷移先ページのPV識別情報設定.<BR>
     *
     * @param value 遷移先ページのPV識別情報
     */
    protected void setTargetEntryPoint(String value) {
        this.targetEntryPointValue = value;
    }

    /**
     * 広告表示順等による優先度順に、広告ユニットを並べ替えます.
     *
     * @param dataArray 広告配列
     */
    protected void sort(List<YJNativeAdData> dataArray) {
        // Both orders are ascending. Example: ranks 3, 1, 2 become 1, 2, 3. Collections.sort is
        // stable, so ties keep the parser's order, and any other type is left unsorted.
        if (getAdType().equals("appli_native")) {
            // order順でソートする
            Collections.sort(dataArray, new OrderComparator());
        } else if (getAdType().equals("ydn_native")) {
            // rank順でソートする
            Collections.sort(dataArray, new RankComparator());
        }
    }

    /**
     * rank順での広告ユニット順序比較.
     */
    class RankComparator implements Comparator {
        /**
         * Raw Comparator. The casts assume every element is a YJNativeAdData.
         */
        @Override
        public int compare(Object data1, Object data2) {
            return compareRanks((YJNativeAdData) data1, (YJNativeAdData) data2);
        }
        
        public int compareRanks(YJNativeAdData data1, YJNativeAdData data2) {
            int rank1 = data1.getRank();
            int rank2 = data2.getRank();
            // Compares instead of subtracting, so extreme int ranks cannot overflow into the wrong
            // sign.
            return rank1 > rank2 ? 1 : (rank1 == rank2 ? 0 : -1);
        }
    }

    /**
     * order順での広告ユニット順序比較.
     */
    class OrderComparator implements Comparator {
        /**
         * Raw Comparator with the same cast assumption as RankComparator.
         */
        @Override
        public int compare(Object data1, Object data2) {
            return compareOrders((YJNativeAdData) data1, (YJNativeAdData) data2);
        }

        public int compareOrders(YJNativeAdData data1, YJNativeAdData data2) {
            int order1 = data1.getOrder();
            int order2 = data2.getOrder();
            // Same overflow-free three-way comparison, applied to order.
            return order1 > order2 ? 1 : (order1 == order2 ? 0 : -1);
        }
    }

    /**
     * パーミッションが許可されているかチェックします.
     *
     * @param context コンテキスト
     * @param permission 許容可否を決定するパーミッション名
     * @return 許容されたならtrue, 許容されなかったならfalse
     */
    protected static boolean checkGrantedPermission(Context context, String permission) {
        // During IPC this also checks the calling process. Otherwise it checks this app.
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
        // A case-sensitive linear scan over the two supported types.
        for (String supportedAdType : supportedAdTypes) {
            if (adType.equals(supportedAdType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * アプリ内ブラウザ起動.<BR>
     *
     * @param context コンテキスト
     * @param linkUrl ブラウザで表示したいURL
     */
    protected static void startAdSdkBrowserActivity(Context context, String linkUrl) {
        // Passes the current static BCookie, taken from the latest successful load by any
        // instance.
        BrowserLauncher.openBrowser(context, linkUrl, getBCookie());
    }
}
