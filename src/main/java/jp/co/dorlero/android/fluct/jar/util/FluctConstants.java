/*
 * Holds static constants for the fluct ad component: placeholder tokens, XML node names,
 * preference keys, view sizes and colors, HTTP timeouts, config URLs and small integer codes. The
 * class has no methods. Every field is final except SDK_VERSION_PREFIX. CONFIG_URL_PARAM is
 * assembled at compile time from other constants here, so the placeholders it contains must stay
 * in step with the REPLACE_ tokens.
 */
package jp.co.dorlero.android.fluct.jar.util;

/**
 * 広告表示に利用するの定数クラス。
 */
public class FluctConstants {

    // Common
    public static final String APPLICATION_VERSION = "3.0.1";
    /**
     * This is the only field that is not final, so it can be reassigned at runtime. Code that
     * reads it gets whatever value it holds at that moment, unlike the final String constants,
     * which are inlined into callers at compile time.
     */
    public static String SDK_VERSION_PREFIX = "a";

    // Fluct private params
    public static final String XML_NODE_UA = "addUAA";
    /**
     * These tokens are wrapped in double percent signs so they stand out inside templates.
     * CONFIG_URL_PARAM carries REPLACE_LANG and REPLACE_AREA; age and gender are defined here but
     * are not part of that template.
     */
    public static final String REPLACE_LANG = "%%lang%%";
    public static final String REPLACE_AGE = "%%age%%";
    public static final String REPLACE_GEN = "%%gen%%";
    public static final String REPLACE_AREA = "%%area%%";
    public static final String XML_NODE_ADHTML = "adHtml";
    public static final String XML_NODE_INTERSTITIAL = "interstitial";
    public static final String XML_NODE_BACKCOLOR = "backColor";
    public static final String XML_NODE_REFRESHTIME = "refreshTime";
    public static final String XML_NODE_LOADTIME = "loadTime";
    public static final String XML_NODE_WIDTH = "width";
    public static final String XML_NODE_HEIGHT = "height";
    public static final String XML_NODE_MODE = "mode";
    public static final String XML_NODE_CONVERSION_URL = "convUrls";
    public static final String XML_NODE_CONV_URL = "url";
    public static final String XML_NODE_CONV_BROWSER = "browserOpenUrl";
    public static final String XML_NODE_DISPLAY_RATE = "displayRate";
    public static final String XML_NODE_ANIMATIONS = "animations";
    public static final String XML_NODE_BROWSER = "browser";
    public static final String XML_NODE_ERROR = "error";

    /**
     * The preference file name, paired with PREFERENCES_KEY_UUID below. Changing either one makes
     * a previously stored value unreachable under the new name.
     */
    public static final String PREFERENCES_NAME = ".fluct";
    /** UUIDを保存するプリファレンスのキー */
    public static final String PREFERENCES_KEY_UUID = "fluctuuid";

    public static final String REPLACE_SDK_VERSION = "%%sdk_version%%";

    /**
     * These are two int values, 0 and 1, rather than a boolean.
     */
    public static final int CONVERSION_FLAG_OFF = 0;
    public static final int CONVERSION_FLAG_ON = 1;

    /**
     * 設定XML取得URLに付与するパラメータの雛形
     */
    public static final String CONFIG_URL_PARAM = "?" +
            "S=" + FluctConstants.REPLACE_APPLICATION_ID + "&" +
            "V=" + APPLICATION_VERSION + "&" +
            "lang=" + REPLACE_LANG + "&" +
            "area=" + REPLACE_AREA + "&" +
            "O=" + REPLACE_SDK_VERSION;

    /**
     * デバッグログ出力フラグ
     * true：ログを出す
     * false：ログを出さない(デフォルト)
     */
    public static final boolean DEBUG_LOG = false;

    /**
     * media_idを取得するメタデータのキー
     */
    public static final String META_DATA_MEDIA_ID = "FLUCT_MEDIA_ID";

    public static final int FRAME_BASE_COLOR = 0xFF333333;
    public static final int SCREEN_BASE_COLOR = 0x99333333;
    public static final int FRAME_ALPHA_COLOR = 0xFF000000;

    public static final int LOADING_IMAGE_SIZE = 36;
    public static final int LOADING_DURATION = 100;
    public static final int FRAME_SIZE = 40;
    public static final int CLOSE_BUTTON_SIZE = 36;
    public static final int MILLI_SECOND = 1000;
    public static final int DELETE_SLEEP_TIME = 900;

    public static final int HTTP_CONNECTION_TIME_OUT = 30;
    public static final int HTTP_DATA_TIME_OUT = 30;

    public static final String REPLACE_UID_URL_PARAM = "did=1";
    /**
     * CONFIG_URL_PARAM refers to this field by its qualified name, which Java allows even though
     * the field is declared later. Because the field is a compile-time constant, its value is
     * inlined, so the template comes out as
     * "?S=%%FLUCT_MEDIA_ID%%&V=3.0.1&lang=%%lang%%&area=%%area%%&O=%%sdk_version%%".
     */
    public static final String REPLACE_APPLICATION_ID = "%%FLUCT_MEDIA_ID%%";

    /**
     * trueで本番環境
     * falseで開発環境
     */
    public static final boolean PROC_MODE = true;
    /**
     * Both base URLs end in "/", while CONFIG_URL_PARAM starts with "?".
     */
    public static final String CONFIG_DEV_URL = "http://sdk-dev.example/testforsdk/xml/";
    public static final String CONFIG_PROC_URL = "http://sdk.example/sp/xml/";



    /** Main handler's "What" used for executing refresh */
    public static final int MAIN_HANDLER_WHAT_REFRESH = 1;
    /** Main handler's "What" used for executing load */
    public static final int MAIN_HANDLER_WHAT_LOAD = 2;
    /** Main handler's "What" used for executing initialize */
    public static final int MAIN_HANDLER_WHAT_INIT = 3;

    /**
     * PREPARE, NORMAL and INTERSTITIAL use 1 to 3. These values also appear in the handler,
     * WebView and slide groups, so a bare int does not tell you which group it belongs to.
     */
    public static final int PREPARE = 1;
    public static final int NORMAL = 2;
    public static final int INTERSTITIAL = 3;

    /** First WebView. */
    public static final int FIRST_WEBVIEW = 1;
    /** Second WebView. */
    public static final int SECOND_WEBVIEW = 2;

    /**
     * The four slide directions take the distinct values 1 to 4.
     */
    public static final int SLIDE_DOWN = 1;
    public static final int SLIDE_UP = 2;
    public static final int SLIDE_RIGHT = 3;
    public static final int SLIDE_LEFT = 4;
}
