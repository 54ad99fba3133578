/*
 * Abstract FrameLayout that loads one ad for an ad unit and shows it. loadAd checks the INTERNET
 * permission and the unit id, then passes the token, profile, debug flag and entry point to
 * AdRequester. On success it posts to the main looper, which checks the ad type, parses the JSON,
 * picks one entry and sends any install-check beacon. It then creates and adds the view, sends the
 * impression beacon and maps the entry's status to a listener call. Each listener call is posted
 * to the main looper again and rechecks the listener when it runs. destroy removes the children.
 */
package jp.co.weltalin.android.ads.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.AdLinkData;
import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.factory.AdViewFactory;
import jp.co.weltalin.android.ads.parser.AdTypeParser;
import jp.co.weltalin.android.ads.request.aag.AdRequestCallback;
import jp.co.weltalin.android.ads.request.aag.AdRequester;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.request.imps.ImpsBeacon;
import jp.co.weltalin.android.ads.request.imps.ImpsCookieBuilder;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckBeacon;
import jp.co.weltalin.android.ads.util.AdDataUtil;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;
import jp.co.weltalin.android.ads.util.WebViewTimers;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONException;

public abstract class BaseAdView extends FrameLayout {

    /**
     * Types accepted through exact, case-sensitive equals. Any other type from the server ends in
     * onFailed with a "does not support" message.
     */
    private static final String[] SUPPORTED_AD_TYPES = new String[] {
            "premium_banner",
            "ydn_banner",
            "appli_banner",
            "appli_list_banner"
    };

    protected Context context = null;
    protected String adUnitId = null;
    protected String accessToken = null;
    /**
     * This stays null until a setUser method runs, and requests are sent with null until then.
     */
    protected AdLinkData userProfile = null;
    protected boolean debugEnabled = false;
    protected YJAdRequestListener listener = null;
    protected String targetEntryPoint = null;
    /**
     * Holds the view built by the most recent successful creation. destroy clears children only
     * while this is non-null.
     */
    protected View adView = null;

    protected BaseAdView(Context context, AttributeSet attrs, int defStyle, String adUnitId) {
        super(context, attrs, defStyle);
        // The stored context is reused later for the permission check, beacons, installed-app
        // checks and view creation.
        this.context = context;
        this.adUnitId = adUnitId;

    }

    protected BaseAdView(Context context, AttributeSet attrs, String adUnitId) {
        super(context, attrs);
        this.context = context;
        this.adUnitId = adUnitId;
    }

    protected BaseAdView(Context context, String adUnitId) {
        super(context);
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * The lock covers only the checks and the handoff to AdRequester. The posted success work runs
     * later on the main thread, outside this lock.
     */
    protected synchronized void loadAd() {
        YJAdLogger.debug("[ START AD REQUEST ]");

        // This fails before any network work. Every failure in this class uses error code -1 and
        // tells cases apart only by the message.
        if (!checkGrantedPermission(context, Manifest.permission.INTERNET)) {
            YJAdLogger.warn("Missing permission: INTERNET");
            failedCallback(new YJAdSdkErrorInfo(-1, "Missing permission: INTERNET"));
            return;
        }

        // The id is read once through the overridable getter, so a later setAdUnitId does not
        // change a request already in progress.
        final String thisAdUnitId = getAdUnitId();
        if (thisAdUnitId == null) {
            YJAdLogger.warn("Ad unit ID is null");
            failedCallback(new YJAdSdkErrorInfo(-1, "Ad unit ID is null"));
            return;
        }

        AdRequestCallback callback = new AdRequestCallback() {

            @Override
            public void onSuccess(final AdResponse adResponse) {
                // The work is posted to the main looper because addView and the other view changes
                // must run on the UI thread, whatever thread delivered onSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // AdRequester fails a response without a type, so the type is not null here.
                        if (!isSupportAdType(adResponse.getAdType())) {
                            String msg = "YJAdView does not support this AdType : " + adResponse.getAdType();
                            YJAdLogger.warn(msg);
                            failedCallback(new YJAdSdkErrorInfo(-1, msg));
                            return;
                        }

                        List<AdViewData> adViewDataList;
                        String adJson = adResponse.getAdJson();
                        String adType = adResponse.getAdType();
                        try {
                            // Parsing depends on the type string. A JSONException stops the flow
                            // before any view is created or any beacon is sent.
                            adViewDataList = AdTypeParser.parseAds(adJson, adType);
                        } catch (JSONException e) {
                            YJAdLogger.warn("Failed to parse AD JSON");
                            failedCallback(new YJAdSdkErrorInfo(-1, "Failed to parse AD JSON"));
                            return;
                        }

                        // This is null when the list is empty, or when appli_banner selection
                        // finds no suitable entry.
                        AdViewData pickedUpAdViewData = selectAdViewData(adViewDataList, adType);
                        if (pickedUpAdViewData == null) {
                            YJAdLogger.error("AD JSON has no AD");
                            failedCallback(new YJAdSdkErrorInfo(-1, "AD JSON has no AD"));
                            return;
                        }

                        String installCheckUrl = adResponse.getInstallCheckUrl();
                        if (!TextUtils.isEmpty(installCheckUrl)) {
                            List<String> packageNameList = null;
                            // appli_banner gathers package names from every parsed entry, while
                            // appli_list_banner uses only the picked entry. For any other type the
                            // list stays null and only a warning is logged.
                            if (adType.equals("appli_banner")) {
                                packageNameList = AdDataUtil.extractAppliBannerPackageNames(adViewDataList);
                            } else if (adType.equals("appli_list_banner")) {
                                packageNameList = AdDataUtil.extractAppliListBannerPackageNames(pickedUpAdViewData);
                            }

                            if (packageNameList == null) {
                                YJAdLogger.warn("Install check url exists but packageName does not exist");
                            } else {
                                List<String> installedPackageNames = InstalledAppChecker.filterInstalled(context, packageNameList);
                                // The beacon lists only installed packages and is skipped when
                                // none are installed.
                                if (installedPackageNames.size() > 0) {
                                    InstallCheckBeacon.sendBeacon(context, installCheckUrl, installedPackageNames);
                                } else {
                                    YJAdLogger.debug("All apps are not installed");
                                }
                            }
                        }

                        // A null view is only logged. The impression beacon and the status
                        // callback below still run, so onLoaded can fire with nothing added.
                        adView = AdViewFactory.createView(context, pickedUpAdViewData, adType, adResponse.getBc2Data());
                        if (adView != null) {
                            // This comes before addView so the gravity is in place when the view
                            // is laid out. It relies on the factory having set FrameLayout layout
                            // params.
                            setGravityCenterHorizontal();
                            addView(adView);
                        } else {
                            YJAdLogger.warn("AD View is null");
                        }

                        String adId = pickedUpAdViewData.getAdId();
                        // Without an ad id no impression beacon is sent. Cookies are built from
                        // bc2, yc and tc only for premium_banner; every other type sends a null
                        // cookie map.
                        if (adId != null) {
                            ImpsCookieBuilder builder = null;
                            if (adResponse.getAdType().equals("premium_banner")) {
                                String bc2 = adResponse.getBc2Data();
                                String yc = adResponse.getYc();
                                String tc = adResponse.getTc();

                                builder = new ImpsCookieBuilder(bc2, yc, tc);
                            }
                            ImpsBeacon.sendBeacon(context, adId, (builder == null) ? null : builder.getCookieMap());
                        }

                        String status = pickedUpAdViewData.getStatus();
                        // "isad" maps to onLoaded, "noad" to onNotExistAvailableAd and "error" to
                        // onFailed. A null status or any other string reaches the listener not at
                        // all.
                        if (status == null) {
                            YJAdLogger.warn("AD status is null");
                        } else if (status.equals("isad")) {
                            loadedCallback();
                        } else if (status.equals("noad")) {
                            notExistCallback();
                        } else if (status.equals("error")) {
                            failedCallback(new YJAdSdkErrorInfo(-1, "AD status is error"));
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // This can be called from any thread, because failedCallback posts to the main
                // looper itself.
                failedCallback(new YJAdSdkErrorInfo(-1, "AAG Request Error"));
            }
        };

        // The only link back to the listener is the callback built above.
        AdRequester.requestAd(context,
                                     thisAdUnitId,
                                     accessToken,
                                     userProfile,
                                     debugEnabled,
                                     callback,
                                     targetEntryPoint);
    }

    protected synchronized void destroy() {
        if (adView != null) {
            // removeAllViews drops every child, not only adView. The whole step is skipped when no
            // ad view was created, for example after a failed load.
            removeAllViews();
            adView = null;
        }
    }

    protected void loadedCallback() {
        // The outer check avoids posting when there is no listener. The inner check covers a
        // listener cleared between the post and the run, and a listener replaced in that gap
        // receives the event.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }
            });
        }
    }

    protected void notExistCallback() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onNotExistAvailableAd();
                    }
                }
            });
        }
    }

    /**
     * errorInfo is final so the posted Runnable can capture it.
     */
    protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed(errorInfo);
                    }
                }
            });
        }
    }

    protected String getAdUnitId() {
        return adUnitId;
    }

    protected void setAdUnitId(String adUnitId) {
        // The new id is used from the next loadAd; a request already started keeps the id it read.
        this.adUnitId = adUnitId;
        YJAdLogger.debug("Set AdUnitID : " + adUnitId);
    }

    protected String getAccessToken() {
        return accessToken;
    }

    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // トークンの値そのものはログに出さない
        YJAdLogger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
    }

    protected void clearAccessToken() {
        // This reuses the setter, so the log line shows "null".
        setAccessToken(null);
    }

    /**
     * Age, gender and area share one lazily created AdLinkData. It is sent with the next request.
     */
    protected void setUserAge(String userAge) {
        if (userProfile == null) {
            userProfile = new AdLinkData();
        }
        // This sets only age; gender and area already set on the shared object are kept.
        userProfile.setAge(userAge);
        YJAdLogger.debug("Set User Age : " + userAge);
    }

    protected void setUserGender(String userGender) {
        if (userProfile == null) {
            userProfile = new AdLinkData();
        }
        userProfile.setGender(userGender);
        YJAdLogger.debug("Set User Gender : " + userGender);
    }

    protected void setUserArea(String userArea) {
        if (userProfile == null) {
            userProfile = new AdLinkData();
        }
        userProfile.setArea(userArea);
        YJAdLogger.debug("Set User Area : " + userArea);
    }

    protected boolean isDebug() {
        return debugEnabled;
    }

    protected void setDebug(boolean isDebug) {
        // The flag is read when loadAd builds the request, not when a response arrives.
        debugEnabled = isDebug;
        YJAdLogger.debug("Set Debug : " + isDebug);
    }

    protected YJAdRequestListener getYJAdRequestListener() {
        return listener;
    }

    protected void setYJAdRequestListener(YJAdRequestListener listener) {
        this.listener = listener;
    }

    protected String getTargetEntryPoint() {
        return targetEntryPoint;
    }

    protected void setTargetEntryPoint(String entryPoint) {
        targetEntryPoint = entryPoint;
    }

    /**
     * The lock is on this instance, but the flag is static in WebViewTimers, so two views do not
     * exclude each other.
     */
    protected synchronized boolean getNeedWebViewResumeTimers() {
        return WebViewTimers.isTimersEnabled();
    }

    protected synchronized void setNeedWebViewResumeTimers(boolean needWebViewResumeTimers) {
        WebViewTimers.setTimersEnabled(needWebViewResumeTimers);
        YJAdLogger.debug("Set ResumeTimers Flag: " + needWebViewResumeTimers);
    }

    protected static boolean checkGrantedPermission(Context context, String permission) {
        // The permission counts as granted only when the result equals PERMISSION_GRANTED. Any
        // other result, such as denied, gives false.
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This is a linear scan with equals on the argument, so adType must not be null. For example,
     * "ydn_banner" gives true and "YDN_BANNER" gives false.
     */
    protected static boolean isSupportAdType(String adType) {
        boolean result = false;
        for (String supportedAdType : SUPPORTED_AD_TYPES) {
            if (adType.equals(supportedAdType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected void setGravityCenterHorizontal() {
        if (adView != null) {
            // The cast assumes the view's params are FrameLayout.LayoutParams and are not null.
            LayoutParams layoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(layoutParams);
        }
    }

    private AdViewData selectAdViewData(List<AdViewData> adViewDataList, String adType) {
        AdViewData selectedData;

        // An empty list gives null, and a single entry is returned as is even for appli_banner,
        // with no install check. With several entries, appli_banner is sorted and filtered for
        // apps that are not installed, and every other type takes the first entry.
        if (adViewDataList.size() == 0) {
            selectedData = null;
        } else if (adViewDataList.size() == 1) {
            selectedData = adViewDataList.get(0);
        } else {
            if (adType.equals("appli_banner")) {
                // Entries that are not AppliBannerData are dropped, so the comparator only ever
                // casts valid objects.
                List<AppliBannerData> appliBannerDataList = castListFromAdViewData2AppliBannerData(adViewDataList);
                sort(appliBannerDataList);
                selectedData = InstalledAppChecker.selectNotInstalledAd(context, appliBannerDataList);
            } else {
                selectedData = adViewDataList.get(0);
            }
        }

        return selectedData;
    }

    private List<AppliBannerData> castListFromAdViewData2AppliBannerData(List<AdViewData> adViewDataList) {
        List<AppliBannerData> appliBannerDataList = new ArrayList<AppliBannerData>();
        for (AdViewData adViewData : adViewDataList) {
            if (adViewData instanceof AppliBannerData) {
                appliBannerDataList.add((AppliBannerData) adViewData);
            }
        }
        return appliBannerDataList;
    }

    private void sort(List<AppliBannerData> appliBannerDataList) {
        // Collections.sort is stable, so entries with equal priority keep their parsed order.
        Collections.sort(appliBannerDataList, new AppliBannerComparator());
    }

    /**
     * The raw Comparator casts both arguments. A list holding anything other than AppliBannerData
     * would throw ClassCastException.
     */
    class AppliBannerComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPriority((AppliBannerData) lhs, (AppliBannerData) rhs);
        }

        /**
         * This sorts in ascending priority. Comparing explicitly avoids the overflow that p1 - p2
         * could hit. For example, p1=5 and p2=2 gives 1, so priorities 3, 1, 2 sort as 1, 2, 3.
         */
        public int compareByPriority(AppliBannerData b1, AppliBannerData b2) {
            int result;
            int p1 = b1.getPriority();
            int p2 = b2.getPriority();
            if (p1 > p2) {
                result = 1;
            } else if (p1 == p2) {
                result = 0;
            } else {
                result = -1;
            }
            return result;
        }
    }
}
