/*
 * Common state of an entry in the related-items list: its position and size, the dates it is shown
 * until and marked new until, the link it opens, and banner URLs for each orientation with
 * optional high-resolution variants. Subclasses supply the type. factoryFromType picks the
 * subclass from a type string, and click opens the link by default.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

public abstract class RelatedItem {

    /**
     * Passed to the banner getters. Only RESOLUTION_HIGH can select the high-resolution URL; any
     * other value gives the normal one.
     */
    public static final int RESOLUTION_NORMAL = 0;
    public static final int RESOLUTION_HIGH = 1;

    /**
     * Values for sizeType, which starts as SIZE_TYPE_LARGE.
     */
    public static final int SIZE_TYPE_LARGE_WITH_BUTTON = 1;
    public static final int SIZE_TYPE_LARGE = 2;
    public static final int SIZE_TYPE_SMALL = 3;

    public enum RelatedItemType {
        RelatedSite,
        WhatsNew,
        RelatedApp,
        GameMode
    }

    private int position = 0;
    private int sizeType = SIZE_TYPE_LARGE;
    /**
     * Both dates start null; this class only stores them.
     */
    private Date showUntil = null;
    private Date showAsNewUntil = null;
    private String url;

    private String bannerUrlPortrait;
    private String bannerUrlLandscape;
    private String bannerUrlPortraitHightResolution;
    private String bannerUrlLandscapeHightResolution;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract RelatedItemType getType();

    public abstract String getTypeAsString();

    public void setBannerUrlPortraitHightResolution(String bannerUrlPortraitHightResolution) {
        this.bannerUrlPortraitHightResolution = bannerUrlPortraitHightResolution;
    }

    public void setBannerUrlLandscapeHightResolution(String bannerUrlLandscapeHightResolution) {
        this.bannerUrlLandscapeHightResolution = bannerUrlLandscapeHightResolution;
    }

    public void setBannerUrlPortrait(String bannerUrlPortrait) {
        this.bannerUrlPortrait = bannerUrlPortrait;
    }

    public void setBannerUrlLandscape(String bannerUrlLandscape) {
        this.bannerUrlLandscape = bannerUrlLandscape;
    }

    public String getBannerUrlPortrait() {
        // Asks for normal resolution, so the high-resolution URL is never returned here.
        return getBannerUrlPortrait(RESOLUTION_NORMAL);
    }

    public String getBannerUrlLandscape() {
        return getBannerUrlLandscape(RESOLUTION_NORMAL);
    }

    public String getBannerUrlPortrait(int resolution) {

        // High resolution falls back to the normal URL when no high-resolution one is set. With
        // RESOLUTION_HIGH and only bannerUrlPortrait set, the plain URL comes back.
        return (resolution == RESOLUTION_HIGH && bannerUrlPortraitHightResolution != null) ? bannerUrlPortraitHightResolution : bannerUrlPortrait;
    }

    public String getBannerUrlLandscape(int resolution) {
        return (resolution == RESOLUTION_HIGH && bannerUrlLandscapeHightResolution != null) ? bannerUrlLandscapeHightResolution : bannerUrlLandscape;
    }

    public Date getShowUntil() {
        return showUntil;
    }

    public void setShowUntil(Date showUntil) {
        this.showUntil = showUntil;
    }

    public Date getShowAsNewUntil() {
        return showAsNewUntil;
    }

    public void setShowAsNewUntil(Date showAsNewUntil) {
        this.showAsNewUntil = showAsNewUntil;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSizeType() {
        return this.sizeType;
    }

    public void setSizeType(int sizeType) {
        this.sizeType = sizeType;
    }

    public static RelatedItem factoryFromType(String type) {

        // "site" gives RelatedSite; any string matching none of the three builds a MainGameMode.
        // type must not be null, since equals is called on it.
        return type.equals("site") ? new RelatedSite()
                : type.equals("whatsnew") ? new WhatsNew()
                : type.equals("app") ? new RelatedApp() : new MainGameMode();

    }

    /**
     * アイテムをクリックする.クリック時のデフォルト動作。これをオーバーライドすることで好きな発行をできる
     *
     */
    public void click(Activity activity) {

        // Opens the url with ACTION_VIEW from the given activity. startActivity throws
        // ActivityNotFoundException when nothing can handle the link.
        Uri relatedUri = Uri.parse(getUrl());
        Intent relatedView = new Intent(Intent.ACTION_VIEW, relatedUri);
        activity.startActivity(relatedView);
    }
}
