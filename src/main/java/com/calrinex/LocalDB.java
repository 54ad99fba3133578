/*
 * Keeps the app's device credentials, account flags, tokens, ranking settings and cached data in
 * one private SharedPreferences file, with each public getter and setter tied to one key constant.
 * All access goes through private typed helpers that reopen the preferences on every call and
 * write with commit(), so each setter is a synchronous disk write on the caller's thread. Absent
 * values fall back to type defaults: false, 0 and 0L, and for strings either "" or null depending
 * on which getString overload a getter uses. Some getters go further, with fixed text defaults, an
 * expiring access token, a password stored encrypted, and fallbacks for the app class and icon.
 */
package com.calrinex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrinex.security.AESCipher;

import java.util.Date;
import java.util.Locale;

final class LocalDB {
	/**
	 * File name shared by every helper; changing it or any KEY_ value below leaves data already
	 * saved under the old name unread.
	 */
	private static final String DBNAME								= "local";
	private static final String KEY_DEVICE_ID						= "key_cached_device_id";
	private static final String KEY_DEVICE_PASSWORD					= "key_cached_device_password";
	private static final String KEY_ACCESS_TOKEN					= "key_access_token";
	private static final String KEY_APP_CLASS_NAME					= "key_app_class";
	private static final String KEY_APP_ICON_ID						= "key_app_icon_id";
	private static final String KEY_REGISTERED_FLAG					= "flag_register";
	private static final String KEY_BIND_PHONENUMBER_FLAG			= "flag_bind_phonenumber";
	private static final String KEY_BIND_FACEBOOK_FLAG				= "flag_bind_facebook";
	private static final String KEY_BIND_TWITTER_FLAG				= "flag_bind_twitter";
	private static final String KEY_TWITTER_ACCESS_TOKEN			= "twitter_access_token";
	private static final String KEY_TWITTER_ACCESS_TOKEN_SECRET		= "twitter_access_token_secret";
	private static final String KEY_GCM_REG_ID						= "key_gcm_reg_id";
	private static final String KEY_UNSENT_SCORE					= "key_unsent_score";
	private static final String KEY_LAST_SENT_SCORE_TIME			= "key_last_sent_score_time";
	private static final String KEY_PLYAGIE_ID						= "key_calrinex_id";
	private static final String KEY_PUBLIC_KEY						= "key_public_key";
	private static final String KEY_INVITE_CODE						= "key_invite_code";
	private static final String KEY_APP_NAME						= "key_app_name";
	private static final String KEY_RANKING_TYPE					= "key_ranking_type";
	private static final String KEY_RANKING_CLOSE_TIME				= "key_ranking_close_time";
	private static final String KEY_RANKING_CLOSE_DAY				= "key_ranking_close_day";
	private static final String KEY_RANKING_CLOSE_DAY_OF_WEEK		= "key_ranking_close_day_of_week";
	private static final String KEY_RANKING_NOTIFICATION_TIMES_DAILY	= "key_ranking_notification_times_daily";
	private static final String KEY_RANKING_NOTIFICATION_TIMES_WEEKLY	= "key_ranking_notification_times_weekly";
	private static final String KEY_RANKING_NOTIFICATION_TIMES_MONTHLY	= "key_ranking_notification_times_monthly";
	private static final String KEY_RANKING_NOTIFICATION_NEXT_TIME	= "key_ranking_notification_next_time";
	private static final String KEY_RANKING_RIVAL_NAME				= "key_ranking_rival_name";
	private static final String KEY_SENT_PHONENUMBER				= "key_sent_phone_number";
	private static final String KEY_VERIFIED_PHONENUMBER			= "key_verified_phone_number";
	private static final String KEY_FRIEND_COUNT					= "key_friend_count";
	private static final String KEY_TEMPLATE_RANKING_START_1		= "key_template_ranking_start_1";
	private static final String KEY_TEMPLATE_RANKING_START_2		= "key_template_ranking_start_2";
	private static final String KEY_CACHED_FACEBOOK_ID				= "key_cached_facebook_id";
	private static final String KEY_CACHED_TWITTER_ID				= "key_cached_twitter_id";
	private static final String KEY_CACHED_RELATED_ITEMS			= "key_cached_related_items";
	private static final String KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE= "key_cached_related_items_expire_date";
	
	/**
	 * Used only to open the preferences file on each read and write.
	 */
	private Context context;

    /**
     * Built on the one-argument getString, so an unsaved id comes back as "" rather than null.
     */
    public String getDeviceId(){
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String id){
        putString(KEY_DEVICE_ID, id);
    }

    /**
     * Decrypts the stored ciphertext through AESCipher; when nothing is stored the one-argument
     * getString gives "", the length check skips decryption, and null is returned, so callers must
     * handle null here.
     */
    public String getDevicePassword(){
        String enc = getString(KEY_DEVICE_PASSWORD);
        String pass = null;
        if(enc!=null && enc.length()>=1){
            pass = AESCipher.decrypt("", enc);
        }
        return pass;
    }

    /**
     * Only the AESCipher output is written, so getDevicePassword must use the matching decrypt
     * call to read it back.
     */
    public void setDevicePassword(String pass){
        String enc = AESCipher.encrypt("",pass);
        putString(KEY_DEVICE_PASSWORD, enc);
    }
    
	public LocalDB(Context context){
		this.context = context;
	}

	/**
	 * getLong defaults to 0, so an unset time comes back as new Date(0), which compares as earlier
	 * than any current time.
	 */
	public Date getRankingNotificationNextTime(){
		return new Date(getLong(KEY_RANKING_NOTIFICATION_NEXT_TIME));
	}
	/**
	 * Stores milliseconds since the epoch; a null date throws NullPointerException before anything
	 * is written.
	 */
	public void setRankingNotificationNextTime(Date date){
		putLong(KEY_RANKING_NOTIFICATION_NEXT_TIME, date.getTime());
	}

	/**
	 * An absent or empty name yields a fixed default string with no suffix; a stored name gets a
	 * suffix only when the default locale equals Locale.JAPAN exactly, so a device whose locale is
	 * plain ja without the JP country gets the bare name.
	 */
	public String getRankingRivalName(){
		String v = getString(KEY_RANKING_RIVAL_NAME);
		if (v == null || v.length()<1){
			v = "\u53cb\u3060\u3061";
		}
		else{
			if (Locale.getDefault().equals(Locale.JAPAN)){
				v += "\u3055\u3093";
			}
		}
		return v;
	}
	public void setRankingRivalName(String str){
		putString(KEY_RANKING_RIVAL_NAME, str);
	}

	/**
	 * The daily, weekly and monthly counters each read 0 until first set.
	 */
	public int getRankingNotificationTimesDaily(){
		return getInt(KEY_RANKING_NOTIFICATION_TIMES_DAILY);
	}
	public void setRankingNotificationTimesDaily(int i){
		putInt(KEY_RANKING_NOTIFICATION_TIMES_DAILY, i);
	}
	public int getRankingNotificationTimesWeekly(){
		return getInt(KEY_RANKING_NOTIFICATION_TIMES_WEEKLY);
	}
	public void setRankingNotificationTimesWeekly(int i){
		putInt(KEY_RANKING_NOTIFICATION_TIMES_WEEKLY, i);
	}
	public int getRankingNotificationTimesMonthly(){
		return getInt(KEY_RANKING_NOTIFICATION_TIMES_MONTHLY);
	}
	public void setRankingNotificationTimesMonthly(int i){
		putInt(KEY_RANKING_NOTIFICATION_TIMES_MONTHLY, i);
	}
	/**
	 * Both close-day values read 0 until set; no range is checked on write.
	 */
	public int getRankingCloseDay(){
		return getInt(KEY_RANKING_CLOSE_DAY);
	}
	public void setRankingCloseDay(int i){
		putInt(KEY_RANKING_CLOSE_DAY, i);
	}
	public int getRankingCloseDayOfWeek(){
		return getInt(KEY_RANKING_CLOSE_DAY_OF_WEEK);
	}
	public void setRankingCloseDayOfWeek(int i){
		putInt(KEY_RANKING_CLOSE_DAY_OF_WEEK, i);
	}
	/**
	 * The default applies only when the key is absent, because this uses the null-default
	 * getString; a stored empty string is returned as is.
	 */
	public String getRankingCloseTime(){
		String v = getString(KEY_RANKING_CLOSE_TIME, null);
		if (v == null){
			v = "00:00:00";
		}
		return v;
	}
	public void setRankingCloseTime(String str){
		putString(KEY_RANKING_CLOSE_TIME, str);
	}
	/**
	 * Same rule as getRankingCloseTime: "weekly" is returned only when no type was ever stored.
	 */
	public String getRankingType(){
		String v = getString(KEY_RANKING_TYPE, null);
		if (v == null){
			v = "weekly";
		}
		return v;
	}
	public void setRankingType(String str){
		putString(KEY_RANKING_TYPE, str);
	}
	/**
	 * Falls back to a fixed built-in message when no template is stored; getRankingTemplateStart2
	 * follows the same rule with its own message.
	 */
	public String getRankingTemplateStart1(){
		String v = getString(KEY_TEMPLATE_RANKING_START_1, null);
		if (v == null){
			v = "\u5148\u9031\u306e\u30e9\u30f3\u30ad\u30f3\u30b0\u306e\u7d50\u679c\u304c\u51fa\u305f\u3088\u3046\u3067\u3059\u306d";
		}
		return v;
	}
	public void setRankingTemplateStart1(String str){
		putString(KEY_TEMPLATE_RANKING_START_1, str);
	}
	public String getRankingTemplateStart2(){
		String v = getString(KEY_TEMPLATE_RANKING_START_2, null);
		if (v == null){
			v = "\u4eca\u9031\u3082\u30e9\u30f3\u30ad\u30f3\u30b0\u304c\u958b\u59cb\u3055\u308c\u307e\u3057\u305f";
		}
		return v;
	}
	public void setRankingTemplateStart2(String str){
		putString(KEY_TEMPLATE_RANKING_START_2, str);
	}

	public boolean hasRegistered() {
		return getBoolean(KEY_REGISTERED_FLAG);
	}
	/**
	 * The no-argument form only marks the device registered; the boolean overload is the way to
	 * clear the flag.
	 */
	public void setRegistered() {
		setRegistered(true);
	}
	public void setRegistered(boolean bool) {
		putBoolean(KEY_REGISTERED_FLAG, bool);
	}

	/**
	 * Each bind flag reads false until explicitly set true.
	 */
	public boolean hasBindedPhoneNumber(){
		return getBoolean(KEY_BIND_PHONENUMBER_FLAG);
	}
	public void setBindedPhoneNumber(boolean bool){
		putBoolean(KEY_BIND_PHONENUMBER_FLAG, bool);
	}
	public boolean hasBindedFacebook(){
		return getBoolean(KEY_BIND_FACEBOOK_FLAG);
	}
	public void setBindedFacebook(boolean bool){
		putBoolean(KEY_BIND_FACEBOOK_FLAG, bool);
	}
	public boolean hasBindedTwitter(){
		return getBoolean(KEY_BIND_TWITTER_FLAG);
	}
	public void setBindedTwitter(boolean bool){
		putBoolean(KEY_BIND_TWITTER_FLAG, bool);
	}
	/**
	 * Like the notification time, an unset value reads as new Date(0), and a null date on write
	 * throws NullPointerException.
	 */
	public Date getLastSendSentScoreTime(){
		return new Date(getLong(KEY_LAST_SENT_SCORE_TIME));
	}
	public void setLastSendSentScoreTime(Date date){
		putLong(KEY_LAST_SENT_SCORE_TIME, date.getTime());
	}
	/**
	 * The token and its secret are stored as given, unlike the device password, and read "" when
	 * absent.
	 */
	public String getTwitterAccessToken() {
		return getString(KEY_TWITTER_ACCESS_TOKEN);
	}
	public void setTwitterAccessToken(String accessToken) {
		putString(KEY_TWITTER_ACCESS_TOKEN,accessToken);
	}
	public String getTwitterAccessTokenSecret() {
		return getString(KEY_TWITTER_ACCESS_TOKEN_SECRET);
	}
	public void setTwitterAccessTokenSecret(String accessTokenSecret) {
		putString(KEY_TWITTER_ACCESS_TOKEN_SECRET,accessTokenSecret);
	}
	public String getGCMRegisterId() {
		return getString(KEY_GCM_REG_ID);
	}
	public void setGCMRegisterId(String regId) {
		putString(KEY_GCM_REG_ID,regId);
	}
	/**
	 * The score is kept as an opaque string and reads "" when nothing is stored.
	 */
	public String getUnSentScore() {
		return getString(KEY_UNSENT_SCORE);
	}
	public void setUnSentScore(String score) {
		putString(KEY_UNSENT_SCORE,score);
	}
	
	// Stored as "<token>,<time saved in ms>"; treated as absent once older than ACCESS_TOKEN_VALID_TIME.
	public String getAccessToken(){
		String str = getString(KEY_ACCESS_TOKEN, null);
		if (str == null){
			str = null;
		}else{
			// Only the text before the first comma is returned, so a token must not contain a
			// comma; a value with no comma is discarded. Long.parseLong throws
			// NumberFormatException if the saved time is not numeric. Example: saved at 1000 ms
			// with a valid time of V ms, the token is returned while now is at most 1000 + V and
			// null afterwards.
			String[] parts = str.split(",");
			if (parts.length<2){
				str = null;
			}else{
				str = parts[0];
				String savedTime = parts[1];
				long dateval = Long.parseLong(savedTime);
				if (dateval < System.currentTimeMillis()-Config.ACCESS_TOKEN_VALID_TIME){
					str = null;
				}
			}
		}
		return str;
	}
	
	/**
	 * Null removes the key instead of storing, so the next getAccessToken gets null from its null
	 * default; any other value is saved with the current time appended, restarting the validity
	 * window on every set.
	 */
	public void setAccessToken(String str){
		if (str==null){
			SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(KEY_ACCESS_TOKEN);
			ed.commit();
		}else{
			putString(KEY_ACCESS_TOKEN, str+","+System.currentTimeMillis());
		}
	}

	/**
	 * Every read helper reopens the same private file and returns its type's default (false, "" or
	 * null as given, 0, 0L) for an absent key.
	 */
	private boolean getBoolean(String key){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}
	/**
	 * commit() writes synchronously before returning, which is why each setter blocks its caller;
	 * every put helper repeats this pattern.
	 */
	private void putBoolean(String key, boolean val){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(key, val);
		ed.commit();
	}
	
	/**
	 * Getters built on this overload do not return null for an absent key; those passing null to
	 * the two-argument form do.
	 */
	private String getString(String key){
		return getString(key, "");
	}
	
	private String getString(String key, String defaultStr){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return sp.getString(key, defaultStr);
	}
	
	private void putString(String key, String val){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, val);
		ed.commit();
	}

	private int getInt(String key){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}
	
	private void putInt(String key, int val){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(key, val);
		ed.commit();
	}

	private long getLong(String key){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return sp.getLong(key, 0L);
	}
	
	private void putLong(String key, long val){
		SharedPreferences sp = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(key, val);
		ed.commit();
	}

	/**
	 * Loads the stored name with Class.forName; if the class cannot be found the exception message
	 * is logged and the class of the held context is returned instead. setAppClass stores
	 * getName(), the form Class.forName accepts, nested-class names included.
	 */
	public Class<?> getAppClass(){
		String name = getString(KEY_APP_CLASS_NAME);
		Class<?> cls;
		if (name == null){
			cls = context.getClass();
		}else{
			try {
				cls = Class.forName(name);
			} catch (ClassNotFoundException e) {
				Log.d("Calrinex", e.getMessage());
				cls = context.getClass();
			}
		}
		
		return cls;
	}

	public void setAppClass(Class<?> appClass) {
		String name = appClass.getName();
		putString(KEY_APP_CLASS_NAME, name);
	}

	/**
	 * 0 is getInt's absent default and is treated as unset, so the platform info-details drawable
	 * is returned; an icon id of 0 therefore cannot be kept as a real choice.
	 */
	public int getAppIcon() {
		int id = getInt(KEY_APP_ICON_ID);
		if (id == 0){
			id = android.R.drawable.ic_menu_info_details;
		}
		return id;
	}

	public void setAppIconId(int iconId) {
		putInt(KEY_APP_ICON_ID, iconId);
	}

	public void setCalrinexId(String str) {
		putString(KEY_PLYAGIE_ID, str);
	}
	/**
	 * This getter, getInviteCode and getPublicKey use the null default, so absent means null
	 * rather than "".
	 */
	public String getCalrinexId(){
		return getString(KEY_PLYAGIE_ID, null);
	}

	public void setInviteCode(String str) {
		putString(KEY_INVITE_CODE, str);
	}
	public String getInviteCode(){
		return getString(KEY_INVITE_CODE, null);
	}

	public void setPublicKey(String data) {
		putString(KEY_PUBLIC_KEY, data);
	}
	public String getPublicKey() {
		return getString(KEY_PUBLIC_KEY, null);
	}

	public void setAppName(String appName) {
		putString(KEY_APP_NAME, appName);
	}
	public String getAppName() {
		return getString(KEY_APP_NAME);
	}

	/**
	 * Sent and verified numbers live under separate keys, so setting one leaves the other
	 * unchanged; both read "" when absent.
	 */
	public void setSentPhoneNumber(String phoneNumber) {
		putString(KEY_SENT_PHONENUMBER, phoneNumber);
	}
	public String getSentPhoneNumber() {
		return getString(KEY_SENT_PHONENUMBER);
	}

	public void setVerifiedPhoneNumber(String phoneNumber) {
		putString(KEY_VERIFIED_PHONENUMBER, phoneNumber);
	}
	public String getVerifiedPhoneNumber() {
		return getString(KEY_VERIFIED_PHONENUMBER);
	}

	
	/**
	 * Reads 0 until a count is stored.
	 */
	public int getFriendCount(){
		return getInt(KEY_FRIEND_COUNT);
	}
	public void setFriendCount(int count){
		putInt(KEY_FRIEND_COUNT, count);
	}
	public void setCachedFacebookId(String str){
		putString(KEY_CACHED_FACEBOOK_ID, str);
	}
	public String getCachedFacebookId(){
		return getString(KEY_CACHED_FACEBOOK_ID);
	}
	public void setCachedTwitterId(String str){
		putString(KEY_CACHED_TWITTER_ID, str);
	}
	public String getCachedTwitterId(){
		return getString(KEY_CACHED_TWITTER_ID);
	}
	/**
	 * The items string and its expiry are separate keys written by separate calls; nothing here
	 * compares the expiry with the current time, and an unset expiry reads as new Date(0).
	 */
	public void setCachedRelatedItems(String str){
		putString(KEY_CACHED_RELATED_ITEMS, str);
	}
	public String getCachedRelatedItems(){
		return getString(KEY_CACHED_RELATED_ITEMS);
	}
	public void setCachedRelatedItemsExpired(long expireDate){
		putLong(KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE, expireDate);
	}
	public Date getCachedRelatedItemsExpired(){
		return new Date(getLong(KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE));
	}
}
