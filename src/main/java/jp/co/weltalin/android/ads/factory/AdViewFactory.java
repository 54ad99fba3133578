package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.view.View;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.AppliListBannerData;
import jp.co.weltalin.android.ads.data.PremiumBannerData;
import jp.co.weltalin.android.ads.data.YdnBannerData;
import jp.co.weltalin.android.ads.util.YJAdLogger;

public class AdViewFactory {

    /**
     * Picks a factory by adType and checks the data's class before casting. Returns null for an
     * unknown type or a class mismatch, so callers must handle null. adType must not be null. The
     * B cookie is passed on to the factories, which hand it to the SDK browser.
     */
    public static View createView(Context context, AdViewData adData, String adType, String bCookie) {
        View view = null;

        if (adType.equals("premium_banner")) {
            if (adData instanceof PremiumBannerData) {
                PremiumBannerData premium = (PremiumBannerData) adData;
                view = new PremiumBannerFactory(context, premium).createView();
            } else {
                YJAdLogger.warn("Cannot cast AdViewData to PremiumBannerData");
            }
        } else if (adType.equals("ydn_banner")) {
            if (adData instanceof YdnBannerData) {
                YdnBannerData ydn = (YdnBannerData) adData;
                view = new WebAdViewFactory(context, ydn, bCookie).createView();
            } else {
                YJAdLogger.warn("Cannot cast AdViewData to YdnBannerData");
            }
        } else if (adType.equals("appli_banner")) {
            if (adData instanceof AppliBannerData) {
                AppliBannerData appliBanner = (AppliBannerData) adData;
                view = new AppliBannerFactory(context, appliBanner, bCookie).createView();
            } else {
                YJAdLogger.warn("Cannot cast AdViewData to YdnBannerFactory");
            }
        } else if (adType.equals("appli_list_banner")) {
            if (adData instanceof AppliListBannerData) {
                AppliListBannerData appliBanner = (AppliListBannerData) adData;
                view = new AppliListBannerFactory(context, appliBanner, bCookie).createView();
            } else {
                YJAdLogger.warn("Cannot cast AdViewData to YdnBannerFactory");
            }
        } else {
            // Logged only; no exception reaches the caller.
            YJAdLogger.warn("Invalid AdType : " + adType);
        }

        return view;
    }
}
