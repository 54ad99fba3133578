/*
 * Collects device, network, app and publisher data and turns it into ad request URLs. The
 * constructor keeps the application context and calls init once. init records the operator codes,
 * operator name and country from the TelephonyManager, using placeholders when they are empty, and
 * the setters can overwrite them later. buildAdRequestURL picks a base endpoint from the Env and
 * appends the publisher id, the advertising id, those stored values and fresh screen, locale and
 * network readings as query parameters. buildVastAdTagUrl fills macros in a given VAST tag URL.
 * Both methods read mAdvertisingIdInfo, so setAdvertisingIdInfo must be called before either.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Preconditions;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

public class Config {

    private static final String DEVICE_ORIENTATION_PORTRAIT = "p";
    private static final String DEVICE_ORIENTATION_LANDSCAPE = "l";
    private static final String DEVICE_ORIENTATION_SQUARE = "s";
    private static final String DEVICE_ORIENTATION_UNKNOWN = "u";
    private static final String SHA_PREFIX = "sha:";
    private static final String IFA_PREFIX = "ifa:";
    private static final int UNKNOWN_NETWORK = -1;

    /**
     * Application context taken in the constructor, so holding it does not keep an activity alive.
     */
    private Context mContext;
    private Env mEnv;
    private String mPubId;
    private AdvertisingIdInfo mAdvertisingIdInfo;
    private ConnectivityManager mConnectivityManager;
    private String mcc;
    private String mnc;
    private String networkOperatorName;
    private String networkCountryIso;

    /**
     * Network category sent as the nt parameter; toString yields the numeric id, so WIFI is
     * written as 2 rather than its name.
     */
    public enum NetworkType {
        UNKNOWN(0), ETHERNET(1), WIFI(2), MOBILE(3);

        private final int mId;

        NetworkType(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return Integer.toString(mId);
        }

        /**
         * Collapses the ConnectivityManager type constants into four groups: the five mobile
         * variants become MOBILE, and any other value, including the -1 passed when no network is
         * known, becomes UNKNOWN.
         */
        private static NetworkType fromAndroidNetworkType(int androidNetworkType) {
            NetworkType networkType;

            switch (androidNetworkType) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    networkType = MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = WIFI;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkType = ETHERNET;
                    break;
                default:
                    networkType = UNKNOWN;
                    break;
            }

            return networkType;
        }
    }

    public Config(Context context, Env env) {
        this.mContext = context.getApplicationContext();
        this.mEnv = env;

        // init must run after mContext is assigned, since it reads system services through it.
        init();
    }

    public Env getEnv() {
        return mEnv;
    }

    public void setEnv(Env env) {
        this.mEnv = env;
    }

    public String getPubId() {
        return mPubId;
    }

    public void setPubId(String pubId) {
        this.mPubId = pubId;
    }

    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return mAdvertisingIdInfo;
    }

    public void setAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo) {
        this.mAdvertisingIdInfo = advertisingIdInfo;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public String getNetworkCountryIso() {
        return networkCountryIso;
    }

    public void setNetworkCountryIso(String networkCountryIso) {
        this.networkCountryIso = networkCountryIso;
    }


    /**
     * Orientation, network type, density, screen size, locale and the cb timestamp are read fresh
     * on each call. mcc, mnc, cr and sci come from the fields set by init or the setters.
     */
    public URL buildAdRequestURL() throws MalformedURLException {

        String url = null;

        // Any Env other than DEVELOPMENT or TEST, including PRODUCTION and null, selects the
        // production endpoint.
        if (this.mEnv == Env.DEVELOPMENT) {
            url = Const.AD_REQUEST_URL_DEV;
        } else if (this.mEnv == Env.TEST) {
            url = Const.AD_REQUEST_URL_TEST;
        } else {
            url = Const.AD_REQUEST_URL;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(url)
                .append("?s=")
                .append(mPubId)
                .append("&ty=")
                .append(mAdvertisingIdInfo.getAdvertisingId())
                .append("&dnt=")
                .append((mAdvertisingIdInfo.isLAT() ? "1" : "0"))
                .append("&dt=")
                .append("Android")
                .append("&dv=")
                .append(Build.VERSION.RELEASE);
        // The key is appended before encoding, so if encoding failed the URL would still carry
        // mdl= with an empty value and the build would continue; the same holds for cr, appname
        // and appid below.
        try {
            sb.append("&mdl=")
                    .append(URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // cb is the current time in milliseconds, so two requests made at least a millisecond
        // apart produce different URLs.
        sb.append("&sv=")
                .append(Const.VERSION)
                .append("&cb=")
                .append(System.currentTimeMillis());
        try {
            sb.append("&cr=")
                    .append(URLEncoder.encode(networkOperatorName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // getDeviceDimensions is called once for dsw and again for dsh, each a separate
        // DeviceUtils query. Density is appended as a float such as 2.0, and the locale through
        // Locale.toString, for example en_US.
        sb.append("&mcc=")
                .append(mcc)
                .append("&mnc=")
                .append(mnc)
                .append("&sci=")
                .append(networkCountryIso)
                .append("&oren=")
                .append(getOrientationString())
                .append("&nt=")
                .append(getActiveNetworkType())
                .append("&dnst=")
                .append(getDensity())
                .append("&dsw=")
                .append(getDeviceDimensions().x)
                .append("&dsh=")
                .append(getDeviceDimensions().y)
                .append("&dl=")
                .append(getDeviceLocale())
                .append("&dipw=")
                .append(getDeviceScreenWidthDip())
                .append("&diph=")
                .append(getDeviceScreenHeightDip());
        try {
            sb.append("&appname=")
                    .append(URLEncoder.encode(getApplicationName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        try {
            sb.append("&appid=")
                    .append(URLEncoder.encode(mContext.getPackageName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        // pubId, the advertising id, mcc, mnc and sci are appended without URLEncoder, so they
        // enter the URL exactly as stored.
        return new URL(sb.toString());
    }

    /**
     * Replaces five macros in both the [name] and the ${name} form. String.replace swaps every
     * occurrence, so repeated [RANDOM] tokens in one URL share one value, but each form gets its
     * own timestamp and random call, so [CACHEBUSTING] and ${CACHEBUSTING} can differ by a
     * millisecond. The "" + concatenation turns a null value into the text null.
     */
    @SuppressWarnings("deprecation")
    public URL buildVastAdTagUrl(URL vasturl) throws MalformedURLException {

        String value = vasturl.toString();
        value = value.replace("[user_id]", "" + mAdvertisingIdInfo.getAdvertisingId());
        value = value.replace("[app_name]", "" + getApplicationName());
        value = value.replace("[app_id]", "" + mContext.getPackageName());
        value = value.replace("[CACHEBUSTING]", "" + System.currentTimeMillis());
        value = value.replace("[RANDOM]", "" + getRandomString());

        value = value.replace("${user_id}", "" + mAdvertisingIdInfo.getAdvertisingId());
        value = value.replace("${app_name}", "" + getApplicationName());
        value = value.replace("${app_id}", "" + mContext.getPackageName());
        value = value.replace("${CACHEBUSTING}", "" + System.currentTimeMillis());
        value = value.replace("${RANDOM}", "" + getRandomString());

        return new URL(value);
    }

    private void init() {

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // The operator string is the MCC followed by the MNC: the first three characters become
        // mcc and the rest mnc, so 310260 gives 310 and 260. A null or empty string falls back to
        // 999 for both.
        String opCode = tel.getNetworkOperator();
        if (opCode != null && !opCode.equals("")) {
            mcc = opCode.substring(0, 3);
            mnc = opCode.substring(3);
        } else {
            mcc = "999";
            mnc = "999";
        }
        // An empty or null operator name becomes Simulator and an empty country code becomes 999,
        // so init never leaves these fields null or empty.
        String opName = tel.getNetworkOperatorName();
        if (opName != null && !opName.equals("")) {
            networkOperatorName = opName;
        } else {
            networkOperatorName = "Simulator";
        }
        String iso = tel.getNetworkCountryIso();
        if (iso != null && !iso.equals("")) {
            networkCountryIso = iso;
        } else {
            networkCountryIso = "999";
        }
    }

    /**
     * Reads the label of this app's own package; if the package lookup fails, the exception is
     * logged and null is returned.
     */
    private String getApplicationName() {

        String name = null;
        final PackageManager pm = mContext.getPackageManager();
        try {
            name = String.valueOf(pm.getApplicationLabel(pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ErrorCode.INTERNAL_EXCEPTION, e);
        }
        return name;
    }

    /**
     * Maps the configuration orientation to a one-letter code; any value other than portrait,
     * landscape or square, such as ORIENTATION_UNDEFINED, stays u.
     */
    private String getOrientationString() {

        int orientationInt = mContext.getResources().getConfiguration().orientation;
        String orientation = DEVICE_ORIENTATION_UNKNOWN;

        if (orientationInt == Configuration.ORIENTATION_PORTRAIT) {
            orientation = DEVICE_ORIENTATION_PORTRAIT;
        } else if (orientationInt == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = DEVICE_ORIENTATION_LANDSCAPE;
        } else if (orientationInt == Configuration.ORIENTATION_SQUARE) {
            orientation = DEVICE_ORIENTATION_SQUARE;
        }

        return orientation;
    }

    /**
     * Reports UNKNOWN both when ACCESS_NETWORK_STATE is not granted and when there is no active
     * network; the permission is checked first because getActiveNetworkInfo requires it.
     */
    private NetworkType getActiveNetworkType() {
        int networkType;

        if (PackageManager.PERMISSION_GRANTED == mContext
                .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                networkType = activeNetwork.getType();
            } else {
                networkType = UNKNOWN_NETWORK;
            }
        } else {
            networkType = UNKNOWN_NETWORK;
        }

        return NetworkType.fromAndroidNetworkType(networkType);
    }

    private float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    private Locale getDeviceLocale() {
        return mContext.getResources().getConfiguration().locale;
    }

    private int getDeviceScreenWidthDip() {
        return Dips.screenWidthAsIntDips(mContext);
    }

    private int getDeviceScreenHeightDip() {
        return Dips.screenHeightAsIntDips(mContext);
    }

    /**
     * Returns a 0 x 0 point when mContext is null, without calling DeviceUtils.
     */
    private Point getDeviceDimensions() {
        return Preconditions.NoThrow.checkNotNull(mContext) ? DeviceUtils.getDeviceDimensions(mContext) : new Point(0, 0);
    }

    /**
     * 130 random bits printed in base 32 give at most 26 characters, since each base-32 digit
     * holds 5 bits; leading zero bits make the string shorter. A new SecureRandom is created on
     * every call.
     */
    private String getRandomString() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }
}
