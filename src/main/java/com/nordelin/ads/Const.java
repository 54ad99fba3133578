/*
 * Holds SDK-wide constants: request endpoints, broadcast and preference keys, UI sizes and control
 * image locations. The endpoints and most image URLs are read from JVM system properties once,
 * when the class is initialised, with the built-in default as fallback. Setting a property after
 * that has no effect on the loaded values.
 */
package com.nordelin.ads;

public class Const {

    public static final String SHARED_PREFERENCES_KEY = "apvSharedPreferences";
    /**
     * Intent extra key that carries the AdManager's broadcast identifier into FullscreenActivity.
     */
    public static final String ADMANAGER_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdManagerBroadcastIdentifier";
    public static final String AD_REQUEST_URL = System.getProperty("ads.AD_REQUEST_URL", "http://adserver.example/v2/vast.xml.php");
    public static final String AD_REQUEST_URL_DEV = System.getProperty("ads.AD_REQUEST_URL_DEV", "http://dev.adserver.example/endpoints2/vast.xml.php");
    public static final String AD_REQUEST_URL_TEST = System.getProperty("ads.AD_REQUEST_URL_TEST", "http://test.adserver.example/test/dev/vast/testing-vast-wrapper.xml.php");
    /**
     * Sent as the sv parameter of the ad request URL that Config builds.
     */
    public static final String VERSION = "3.00";

    public static final String ADACTIVITY_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdActivityBroadcastIdentifier";

    /**
     * Equals 9/16.
     */
    public static final double VIDEO_ASPECT_RATIO = 0.5625;
    public static final int BASE_MARGIN_PIX = 5;
    public static final int BASE_PADDING_PIX = 5;
    public static final int BASE_CONTROL_SIZE = 20;
    public static final int FULLSCREEN_CONTROL_SIZE = 30;
    public static final float CONTROL_UI_OPACITY = 1.0f;

    /**
     * The play and link image URLs are fixed, unlike the four others, which system properties can
     * override.
     */
    public static final String IMAGE_PLAY_BUTTON_URL = "http://cdn.adserver.example/ui/uvat-2.x/play.png";
    public static final String IMAGE_REPLAY_BUTTON_URL = System.getProperty("ads.IMAGE_REPLAY_BUTTON_URL", "http://cdn.adserver.example/ui/uvat-2.x/replay.png");
    public static final String IMAGE_SOUND_OFF_BUTTON_URL = System.getProperty("ads.IMAGE_SOUND_OFF_BUTTON_URL", "http://cdn.adserver.example/ui/uvat-2.x/soundon.png");
    public static final String IMAGE_SOUND_ON_BUTTON_URL = System.getProperty("ads.IMAGE_SOUND_ON_BUTTON_URL", "http://cdn.adserver.example/ui/uvat-2.x/soundoff.png");
    public static final String IMAGE_CLOSE_BUTTON_URL = System.getProperty("ads.IMAGE_CLOSE_BUTTON_URL", "http://cdn.adserver.example/ui/uvat-2.x/close.png");
    public static final String IMAGE_LINK_BUTTON_URL = "http://cdn.adserver.example/ui/uvat-2.x/link.png";

    public static final int HTTP_REQUEST_TIMEOUT = 3 * 1000;
}
