/*
 * Static entry point for a game-service SDK. initialize builds one shared instance holding the
 * Activity, a LocalDB, an API accessor (mock or HTTP) and optional Facebook and Twitter accessors,
 * and it registers the device for push messages. Most public methods are static wrappers: they
 * check network reachability and parameters, report any failure synchronously through the caller's
 * callback, then pass the request to the API accessor, which answers later. Identities are Uci
 * values built from a generated device id, a phone number or an SNS id, and all of them sign in
 * with one locally stored device password. Social logins record each id in a synced table, and the
 * graph-diff methods subtract that table from freshly fetched friends so only new ones are
 * uploaded. initialize must run before any other call, and it can run again only after onDestroy.
 */
package com.calrinex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Calrinex Library entry point
 */
public final class Calrinex {
	public static final String TAG = "Calrinex";

	/**
	 * The single shared instance. initialize sets it, onDestroy clears it, and getInstance throws
	 * IllegalStateException while it is null, so nearly every static method fails before
	 * initialization.
	 */
	public static Calrinex instance = null;
	/**
	 * Filled by registerGCM from manifest meta-data with its first character removed. A null value
	 * or "0" means push registration is skipped.
	 */
	public static String GCMSenderId = "";

	/**
	 * Period names passed unchanged to the ranking calls on the API accessor.
	 */
	public static final String RANKING_TYPE_CURRENT = "current";
	public static final String RANKING_TYPE_PREVIOIUS = "previous";

	/**
	 * Used for system services, the database helpers and runOnUiThread. onDestroy nulls it.
	 */
	private Activity context;
	private LocalDB localDB;
	private APIAccessor api;
	/**
	 * Stays null if its constructor throws during construction. checkFacebook and the null tests
	 * below guard against that.
	 */
	private FacebookAccessor facebook;
	/**
	 * Also left null when TwitterAccessor's constructor throws. It stays set if only
	 * initializeTwitter fails afterwards.
	 */
	private TwitterAccessor twitter;

	/**
	 * Set by setOnReceivedNotificationCallback. Incoming notifications are forwarded only while it
	 * is non-null.
	 */
	private OnReceiveNotificationCallback notificationCallback;

	/**
	 * Per-instance flag toggled by setShouldLockApi and unlockAPI and read through
	 * shouldLockApi(). Nothing else in this class consults it.
	 */
	private boolean shouldLockApi = false;
	/**
	 * One-shot store for push or intent extras. setNotificationParameters replaces it and
	 * getNotificationParameters hands it out once, then clears it.
	 */
	private static Map<String, String> notificationParameters;

	/**
	 * Setup order matters: LocalDB is created before the API accessor and push registration, which
	 * may use stored data. Each SNS accessor is built inside its own catch-all, so a missing SNS
	 * library or bad configuration only logs and leaves that field null instead of failing
	 * initialization.
	 */
	private Calrinex(Activity context, String gameKey, String gameToken, boolean useMockApi, boolean useMockDevice) {
		if (context == null) {
			throw new NullPointerException("context is empty");
		}
		if (gameKey == null) {
			throw new NullPointerException("gemeKey is empty");
		}
		if (gameToken == null) {
			throw new NullPointerException("gameToken is empty");
		}
		this.context = context;
		this.localDB = new LocalDB(context);
		api = factoryAPIAccessor(context, gameKey, gameToken, useMockApi);
		registerGCM(context);
		try {
			facebook = new FacebookAccessor(context);
		} catch (Throwable e) {
			Log.d(TAG, "failed to init sns auth process -> " + e.getMessage());
		}
		try {
			twitter = new TwitterAccessor(context);
			initializeTwitter(context);
		} catch (Throwable e) {
			Log.d(TAG, "failed to init sns auth process -> " + e.getMessage());
		}

		Log.d(TAG, "calrinex initalized built: 2014/04/01");
	}

	/**
	 * Uses the real HTTP accessor. The mock flags are both false.
	 */
	public static void initialize(Activity context, String gameKey, String gameToken) {
		initialize(context, gameKey, gameToken, false, false);
	}

	/**
	 * initialize Calrinex
	 * 
	 * @param context the activity the SDK runs in
	 * @param gameKey your game key for Calrinex SDK
	 * @param gameToken your game token for Calrinex SDK
	 */
	public static void initialize(Activity context, String gameKey, String gameToken, boolean useMockApi, boolean useMockDevice) {
		// Runs first, so a second initialize without an onDestroy in between throws
		// IllegalStateException and the existing instance is kept.
		checkDuplicateInitialization();
		instance = new Calrinex(context, gameKey, gameToken, useMockApi, useMockDevice);
	}

	/**
	 * Reads the Twitter key and secret from the application's manifest meta-data. If either one is
	 * absent, the accessor stays constructed but is never given credentials, and only a log line
	 * records it.
	 */
	private void initializeTwitter(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String apiKey = ai.metaData.getString("twitterApiKey");
			String apiSecret = ai.metaData.getString("twitterApiSecret");

			if (apiKey == null || apiSecret == null) {
				Log.d(TAG, "missing twitter api setting");
			} else {
				twitter.initializeTwitter(apiKey, apiSecret);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Writes the notification target class, title and icon through a new LocalDB on the instance's
	 * Activity, so the values persist. This requires initialize to have run, because getInstance
	 * throws otherwise.
	 */
	public static void setNotificationSettings(Class<?> appClass, String appName, int iconId) {
		Log.d(TAG, "setNotificationSettings: " + appClass.getName() + " title:" + appName + " icon:" + iconId);
		LocalDB db = new LocalDB(getInstance().context);
		db.setAppClass(appClass);
		db.setAppName(appName);
		db.setAppIconId(iconId);
	}

	/**
	 * Resolves the sender id, validates the device and manifest for push support, and registers
	 * only when no registration id is stored yet. An existing id is reused without contacting the
	 * push service again.
	 */
	private void registerGCM(Context context) {
		Log.d(TAG, "Start register GCM");
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// The meta-data value has its first character dropped before it is stored as the
			// sender id.
			GCMSenderId = ai.metaData.getString("GCMSenderId").substring(1);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "missing CGMSenderId in AndroidManifest");
		}
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.d(TAG, "regId:" + regId);
		// An empty registration id means this device has never registered. An existing id skips
		// registration entirely.
		if (regId.equals("")) {
			// The static field may still hold an earlier value or "0" if the meta-data lookup
			// failed, so both cases are rejected here.
			if (GCMSenderId != null && !GCMSenderId.equals("0")) {
				GCMRegistrar.register(context, GCMSenderId);
			} else {
				Log.d(TAG, "corrupt CGMSenderId in AndroidManifest");
			}
		}
	}

	/**
	 * Alias for asyncRegisterWithPhoneNumber with a secret, which forces the number over from any
	 * other account.
	 */
	public static void asyncRegisterPhoneNumberWithSecret(String secret, OnLoginCallback callback) {
		asyncRegisterWithPhoneNumber(secret, callback);
	}

	/**
	 * Alias for the non-forcing variant, which fails as already registered when another account
	 * holds the number.
	 */
	public static void asyncRegisterPhoneNumberSafeWithSecret(String secret, OnLoginCallback callback) {
		asyncRegisterWithPhoneNumberSafe(secret, callback);
	}

	/**
	 * Verification needs an available mobile-data network, even if Wi-Fi is the active one.
	 * Without one, PhoneNumberLoginWithout3G is reported before any request is made.
	 */
	public static void asyncVerifyPhoneNumber(String number, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			if (!isConnectedWith3G()) {
				callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
			} else {
				// The number is normalized before it is sent.
				final String reg = Uci.regularizePhone(number);
				getApiAccessor().asyncVerifyPhoneNumber(reg, callback);
			}
		}
	}

	/**
	 * Facebook login runs first. On success the Facebook id is recorded in the synced table with
	 * the display name, so later graph diffs treat it as already known. The Uci is then registered
	 * with the Facebook accessor's default password, with force set to true.
	 */
	public static void asyncRegisterWithFacebook(final OnLoginCallback callback) {
		if (checkReachability(callback) && checkFacebook(callback)) {
			getInstance().facebook.login(new OnFacebookLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.facebook(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					// Register is asynchronous, so closing the helper right after only affects the
					// local addUci write above.
					getApiAccessor().asyncRegister(uci, getInstance().facebook.getDefaultPassword(), true, callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Same flow as the Facebook registration but through the Twitter accessor, and without the
	 * checkFacebook-style availability test.
	 */
	public static void asyncRegisterWithTwitter(final OnLoginCallback callback) {
		if (checkReachability(callback)) {
			getInstance().twitter.login(new OnTwitterLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.twitter(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					getApiAccessor().asyncRegister(uci, getInstance().twitter.getDefaultPassword(), true, callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Logs in with the Twitter Uci and its default password. The null secret means no
	 * password-change code is supplied.
	 */
	public static void asyncLoginWithTwitter(final OnLoginCallback callback) {
		if (checkReachability(callback)) {
			getInstance().twitter.login(new OnTwitterLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.twitter(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					getApiAccessor().asyncLogin(uci, getInstance().twitter.getDefaultPassword(), null, callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Facebook login followed by an API login with the Facebook Uci. The id is saved to the synced
	 * table first, as in registration.
	 */
	public static void asyncLoginWithFacebook(final OnLoginCallback callback) {
		if (checkReachability(callback) && checkFacebook(callback)) {
			getInstance().facebook.login(new OnFacebookLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.facebook(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					getApiAccessor().asyncLogin(uci, getInstance().facebook.getDefaultPassword(), null, callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Adds the Facebook identity as an extra login Uci on the currently signed-in account, instead
	 * of creating or switching accounts.
	 */
	public static void asyncBindFacebookAccount(final OnLoginCallback callback) {
		if (checkReachability(callback) && checkFacebook(callback)) {
			Log.d(TAG, "asyncBindFacebookAccount");
			getInstance().facebook.login(new OnFacebookLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.facebook(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					getApiAccessor().addUciForLogin(uci, getInstance().facebook.getDefaultPassword(), callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Twitter counterpart of asyncBindFacebookAccount. The id is also recorded in the synced table
	 * before binding.
	 */
	public static void asyncBindTwitterAccount(final OnLoginCallback callback) {
		if (checkReachability(callback)) {
			Log.d(TAG, "asyncBindTwitterAccount");
			getInstance().twitter.login(new OnTwitterLoginCallback() {

				@Override
				public void onError(CalrinexError error, String str) {
					Log.d(TAG, error.toString());
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(String id, String name) {
					Uci uci = Uci.twitter(id);
					SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
					db.addUci(uci.toString(), name);
					getApiAccessor().addUciForLogin(uci, getInstance().twitter.getDefaultPassword(), callback);
					db.close();
				}

			});
		}
	}

	/**
	 * Binds the verified (or last sent) phone number to the current account using the device
	 * password.
	 */
	public static void asyncBindPhoneNumber(OnLoginCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().addUciForLogin(phoneUci(), getDevicePassword(), callback);
		}
	}

	/**
	 * Unbinding needs both the locally stored bound flag and an active Facebook session, because
	 * hasBindedFacebook checks both.
	 */
	public static void asyncUnbindFacebookAccount(SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			Log.d(TAG, "asyncUnbindFacebookAccount");
			if (hasBindedFacebook()) {
				String id = getFacebookSelfId();
				if (id != null && (id.length() >= 1)) {
					Uci uci = Uci.facebook(id);
					getApiAccessor().asyncUnbindUci(uci, callback);
				} else {
					// When no id can be read, the local flag is cleared so later calls report "not
					// binded" rather than retrying, and AuthFailed is returned.
					Log.d(TAG, "asyncUnbindFacebookAccount -> cannot fetch facebookId");
					getLocalDB().setBindedFacebook(false);
					callback.onError(CalrinexError.AuthFailed, "no facebook id fetched");
				}
			} else {
				callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			}
		}
	}

	/**
	 * Twitter counterpart of the Facebook unbind, with the same flag-clearing fallback when no id
	 * is available.
	 */
	public static void asyncUnbindTwitterAccount(SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			Log.d(TAG, "asyncUnbindTwitterAccount");
			if (hasBindedTwitter()) {
				String id = getTwitterSelfId();
				if (id != null && (id.length() >= 1)) {
					Uci uci = Uci.twitter(id);
					getApiAccessor().asyncUnbindUci(uci, callback);
				} else {
					Log.d(TAG, "asyncUnbindTwitterAccount -> cannot fetch twitterId");
					getLocalDB().setBindedTwitter(false);
					callback.onError(CalrinexError.AuthFailed, "no twitter id fetched");
				}
			} else {
				callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			}
		}
	}

	/**
	 * Uses the same number phoneUci picks for binding. The local bound flag decides whether the
	 * request is sent.
	 */
	public static void asyncUnbindPhoneNumber(SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			if (hasBindedPhoneNumber()) {
				getApiAccessor().asyncUnbindUci(phoneUci(), callback);
			} else {
				callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			}
		}
	}

	/**
	 * The number registered by secret on this device, else the one last sent to asyncVerifyPhoneNumber.
	 */
	private static Uci phoneUci() {
		String number = getLocalDB().getVerifiedPhoneNumber();
		// getVerifiedPhoneNumber must not return null, since its length is read. For example, an
		// empty verified number falls back to the sent number.
		return Uci.phone(number.length() > 0 ? number : getLocalDB().getSentPhoneNumber());
	}

	/**
	 * Guard for initialize only. Other entry points use checkInitialized through getInstance.
	 */
	private static void checkDuplicateInitialization() {
		if (instance != null) {
			throw new IllegalStateException("dupulicate init");
		}
	}

	private static Calrinex getInstance() {
		checkInitialized();
		return instance;
	}

	private static void checkInitialized() {
		if (instance == null) {
			throw new IllegalStateException("not initilized");
		}
	}

	/**
	 * Registers a device-based identity. getDeviceId creates and persists a random id on first
	 * use, and force is true.
	 */
	public static void asyncRegister(OnLoginCallback callback) {
		if (checkReachability(callback)) {
			Uci uci = Uci.device(getDeviceId());
			getApiAccessor().asyncRegister(uci, getDevicePassword(), true, callback);
		}
	}

	public static void asyncRegisterWithPhoneNumber(OnLoginCallback callback) {
		registerWithPhoneNumber(true, callback);
	}

	public static void asyncRegisterWithPhoneNumberSafe(OnLoginCallback callback) {
		registerWithPhoneNumber(false, callback);
	}

	public static void asyncRegisterWithPhoneNumber(String secret, OnLoginCallback callback) {
		registerWithPhoneNumber(secret, true, callback);
	}

	public static void asyncRegisterWithPhoneNumberSafe(String secret, OnLoginCallback callback) {
		registerWithPhoneNumber(secret, false, callback);
	}

	/**
	 * Phone registration without a secret, using whichever number phoneUci selects.
	 */
	private static void registerWithPhoneNumber(boolean force, OnLoginCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncRegister(phoneUci(), getDevicePassword(), force, callback);
		}
	}

	/**
	 * Registers the number sent to asyncVerifyPhoneNumber with the secret that came back for it. force
	 * takes the number over from an account that already has it; without force that is "already registered".
	 */
	private static void registerWithPhoneNumber(String secret, boolean force, OnLoginCallback callback) {
		// Uses the number stored as sent rather than the verified one, because the secret belongs
		// to that verification request.
		if (checkReachability(callback)) {
			getApiAccessor().asyncRegisterPhoneNumberWithSecret(secret, getLocalDB().getSentPhoneNumber(),
					getDevicePassword(), force, callback);
		}
	}

	/**
	 * LocalDB's registered flag decides between logging in and registering a new device identity.
	 */
	public static void asyncAutoLogin(OnLoginCallback callback) {
		if (hasRegistered()) {
			asyncLogin(callback);
		} else {
			asyncRegister(callback);
		}
	}

	/**
	 * Unlike most wrappers, this one sends its request without a reachability check.
	 */
	public static void asyncRegisterDevice(SimpleCalrinexCallback callback) {
		getApiAccessor().asyncRegisterDevice(callback);
	}

	public static void asyncLogin(OnLoginCallback callback) {
		if (checkReachability(callback)) {
			// Same device Uci and password that asyncRegister used, with no password-change
			// secret.
			getApiAccessor().asyncLogin(Uci.device(getDeviceId()), getDevicePassword(), null, callback);
		}
	}

	public static void asyncLoginWithPhoneNumber(OnLoginCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncLogin(phoneUci(), getDevicePassword(), null, callback);
		}
	}

	/**
	 * Without a code, the login uses only the device password.
	 */
	public static void asyncLoginWithPasswordChaangeCode(String calrinexId, OnLoginCallback callback) {
		asyncLoginWithPasswordChaangeCode(calrinexId, null, callback);
	}

	/**
	 * On a device that does not hold the account's password yet, logs in with this device's password once the
	 * secret has been given.
	 */
	public static void asyncLoginWithPhoneNumber(String secret, OnLoginCallback callback) {
		// Uses the same forced secret registration as asyncRegisterWithPhoneNumber, which moves
		// the number onto this device's password.
		registerWithPhoneNumber(secret, true, callback);
	}

	/**
	 * Logs in to the account by its id with this device's password. The code from asyncFetchPasswordChangeCode
	 * on the other device, given once as secret, gives that password to the account.
	 */
	public static void asyncLoginWithPasswordChaangeCode(String calrinexId, String secret, OnLoginCallback callback) {
		if (checkReachability(callback)) {
			// The account id is wrapped directly in a Uci rather than built through one of the
			// typed factories.
			getApiAccessor().asyncLogin(new Uci(calrinexId), getDevicePassword(), secret, callback);
		}
	}

	public static void asyncFetchPasswordChangeCode(OnFetchPasswordChangeCodeCallback callback) {
		if (checkReachability(callback)) {
			// Requests the code for this device's identity, which another device then passes as
			// secret.
			getApiAccessor().asyncFetchChangePasswordCode(Uci.device(getDeviceId()), callback);
		}
	}

	/**
	 * Reads the already-synced ids, fetches friends from every bound SNS with an active session,
	 * merges their ids into found, removes the synced ones, and uploads what is left. With both
	 * services active, the Facebook fetch runs first and Twitter runs from its success callback,
	 * so the two results accumulate in the shared found set.
	 */
	public static void asyncUpdateGraphDiff(final OnUpdateGrapheCallback callback) {
		if (checkReachability(callback)) {
			Log.d(TAG, "asyncUpdateGraphDiff: start");
			SyncedUciDBHelper db = new SyncedUciDBHelper(instance.context);
			// Snapshot taken before any fetch starts. Ids added to the table after this point are
			// not subtracted in this run.
			final Set<Uci> synced = db.findAll();
			db.close();
			Log.d(TAG, "asyncUpdateGraphDiff: synced -> " + synced.size());

			final Set<Uci> found = new HashSet<Uci>();
			final OnUpdateUciCallback afterFoundCallback = new OnUpdateUciCallback() {
				@Override
				public void onError(CalrinexError error, String str) {
					callback.onError(error, str);
				}

				@Override
				public void onSuccess(Map<Uci, String> ucis) {
					processNewFriends(callback, synced, found, ucis);
				}
			};
			Log.d(TAG, "asyncUpdateGraphDiff: async start");
			if (hasBindedFacebook() && isFacebookSessionActive() && hasBindedTwitter()
					&& isTwitterSessionActive()) {
				// The Facebook fetch is started from the Activity's UI thread.
				getInstance().context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
							@Override
							public void onError(CalrinexError error, String str) {
								callback.onError(error, str);
							}

							@Override
							public void onSuccess(Map<Uci, String> ucis) {
								// Facebook results go into found now, and processNewFriends adds
								// the Twitter results later.
								for (Uci u : ucis.keySet()) {
									found.add(u);
								}
								asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
							}
						}, synced, found);
					}
				});
			} else if (hasBindedFacebook() && isFacebookSessionActive()) {
				getInstance().context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						asyncUpdateGraphWithFacebook(afterFoundCallback, synced, found);
					}
				});
			} else if (hasBindedTwitter() && isTwitterSessionActive()) {
				// The Twitter-only fetch starts on the calling thread without UI-thread posting.
				asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
			} else {
				// No session was active, so nothing has been collected. found is empty here and
				// the callback receives an empty list.
				if (found.size() < 1) {
					Log.d(TAG, "asyncUpdateGraphDiff: no new friends");
					callback.onSuccess(new ArrayList<>());
				} else {
					getApiAccessor().asyncUpdateGraph(found, callback);
				}
			}
			Log.d(TAG, "asyncUpdateGraphDiff: call done");
		}
	}

	/**
	 * Facebook-only diff. It checks that the accessor exists but not network reachability.
	 */
	public static void asyncUpdateGraphDiffWithFacebook(final OnUpdateGrapheCallback callback) {
		if (!checkFacebook(callback)) {
			return;
		}
		SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
		final Set<Uci> synced = db.findAll();
		db.close();
		final Set<Uci> found = new HashSet<Uci>();

		asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String str) {
				callback.onError(error, str);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				processNewFriends(callback, synced, found, ucis);
			}
		}, synced, found);
	}

	/**
	 * Twitter-only diff with the same synced-subtraction logic and no reachability check.
	 */
	public static void asyncUpdateGraphDiffWithTwitter(final OnUpdateGrapheCallback callback) {
		SyncedUciDBHelper db = new SyncedUciDBHelper(getInstance().context);
		final Set<Uci> synced = db.findAll();
		db.close();
		final Set<Uci> found = new HashSet<Uci>();

		asyncUpdateGraphWithTwitter(new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String str) {
				callback.onError(error, str);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				processNewFriends(callback, synced, found, ucis);
			}
		}, synced, found);
	}

	private static void asyncUpdateGraphWithFacebook(final OnUpdateUciCallback callback, final Set<Uci> synced,
			final Set<Uci> found) {
		Log.d(TAG, "asyncUpdateGraphWithFacebook: start");
		getInstance().facebook.asyncFetchFriends(new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String str) {
				callback.onError(error, str);
			}

			@Override
			public void onSuccess(Map<Uci, String> friends) {
				Log.d(TAG, "asyncUpdateGraphWithFacebook: success");
				callback.onSuccess(friends);
			}
		});
	}

	/**
	 * Mutates found in place: adds every fetched id, then removes each synced id. For example,
	 * synced {A,B}, found {A,C} from Facebook and Twitter friends {D} become {A,C,D} and then
	 * {C,D}, which is uploaded. An empty result returns an empty list without any network call.
	 */
	private static void processNewFriends(OnUpdateGrapheCallback callback, final Set<Uci> synced,
			final Set<Uci> found, Map<Uci, String> friends) {
		Set<Uci> newfound = friends.keySet();
		Log.d(TAG, "new found -> " + newfound.size());
		for (Iterator<Uci> iterator = newfound.iterator(); iterator.hasNext();) {
			Uci u = iterator.next();
			found.add(u);
		}

		for (Iterator<Uci> iterator = synced.iterator(); iterator.hasNext();) {
			Uci u = iterator.next();
			found.remove(u);
		}
		if (found.size() < 1) {
			callback.onSuccess(new ArrayList<>());
		} else {
			Log.d(TAG, "diff -> " + found.size());
			getApiAccessor().asyncUpdateGraph(found, callback);
		}
	}

	private static void asyncUpdateGraphWithTwitter(final OnUpdateUciCallback callback, final Set<Uci> synced,
			final Set<Uci> found) {
		Log.d(TAG, "asyncUpdateGraphWithTwitter: start");
		getInstance().twitter.asyncFetchFriends(new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String str) {
				callback.onError(error, str);
			}

			@Override
			public void onSuccess(Map<Uci, String> friends) {
				Log.d(TAG, "asyncUpdateGraphWithTwitter: success");
				callback.onSuccess(friends);
			}
		});
	}

	public static void asyncFetchFriends(OnFetchFriendsCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchFriends(callback);
		}
	}

	/**
	 * Fetches the ranking for the period named by RANKING_TYPE_CURRENT.
	 */
	public static void asyncFetchRankingCurrent(OnFetchRankingCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRanking(RANKING_TYPE_CURRENT, callback);
		}
	}

	public static void asyncFetchRankingPrevious(OnFetchRankingCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRanking(RANKING_TYPE_PREVIOIUS, callback);
		}
	}

	/**
	 * Same period lookup, narrowed to one stage. The stage key is not validated here.
	 */
	public static void asyncFetchRankingCurrentWithStage(String stageKey, OnFetchRankingCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRankingPeriodAndStage(RANKING_TYPE_CURRENT, stageKey, callback);
		}
	}

	public static void asyncFetchRankingPreviousWithStage(String stageKey, OnFetchRankingCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRankingPeriodAndStage(RANKING_TYPE_PREVIOIUS, stageKey, callback);
		}
	}

	public static void asyncFetchRankingStage(String stageKey, OnFetchRankingCallback callback) {
		// The stage check runs only after reachability succeeds, so an offline call reports the
		// network error instead.
		if (checkReachability(callback) && (validateStage(stageKey, callback))) {
			getApiAccessor().asyncFetchRankingStage(stageKey, callback);
		}
	}

	public static void asyncFetchRankingLastScores(OnFetchRankingCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRankingLastScores(null, callback);
		}
	}

	/**
	 * A valid stage has 1 to 16 characters, using only ASCII letters, digits and "/". For example,
	 * "w1/s2" passes and "stage-1" fails the pattern. The error goes to the callback and false
	 * tells the caller to stop, so no comma can appear, which keeps the stored unsent-score format
	 * splittable.
	 */
	private static boolean validateStage(String stageKey, CalrinexCallback callback) {
		boolean ret = false;
		if (stageKey == null || stageKey.length() < 1 || stageKey.length() > 16) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage name length");
		} else if (stageKey.matches("^[0-9a-zA-Z/]+$") == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage");
		} else {
			ret = true;
		}
		return ret;
	}

	public static void asyncFetchRankingLastScoresWithStage(String stageKey, OnFetchRankingCallback callback) {
		if (!checkReachability(callback) || !validateStage(stageKey, callback)) {
			return;
		}
		getApiAccessor().asyncFetchRankingLastScores(stageKey, callback);
	}

	public static void asyncAddCommentToLastScore(String comment, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			// A null comment is allowed. Only text longer than 20 characters is rejected.
			if (comment != null && (comment.length() > 20)) {
				callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
			} else {
				getApiAccessor().asyncAddCommentToLastScore(null, comment, callback);
			}
		}
	}

	/**
	 * Stage-scoped variant. Both the stage and the 20-character comment limit are checked before
	 * sending.
	 */
	public static void asyncAddCommentToLastScore(String stageKey, String comment, SimpleCalrinexCallback callback) {
		if (!checkReachability(callback) || !validateStage(stageKey, callback)) {
			return;
		}
		if (comment != null && (comment.length() > 20)) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
		} else {
			getApiAccessor().asyncAddCommentToLastScore(stageKey, comment, callback);
		}
	}

	public static void asyncSendScore(int score, String jsonKeyValue, OnSendScoreCallback callback) {
		// The best score is merged and stored before the reachability check, so a score submitted
		// offline is kept for the next send.
		int scoreToSend = replaceUnsentScore(score, null);

		if (checkReachability(callback)) {
			getApiAccessor().asyncSendScore(scoreToSend, jsonKeyValue, callback);
		}
	}

	public static void asyncSendScoreWithStage(int score, String stage, String jsonKeyValue, OnSendScoreCallback callback) {
		// Stage validation comes before the score is merged, so an invalid stage never overwrites
		// the stored score.
		if (!validateStage(stage, callback)) {
			return;
		}

		int scoreToSend = replaceUnsentScore(score, stage);

		if (checkReachability(callback)) {
			getApiAccessor().asyncSendScoreWithStage(scoreToSend, stage, jsonKeyValue, callback);
		}
	}

	/**
	 * Keeps one encrypted "score" or "score,stage" entry and sends the higher of the stored and
	 * new scores when the stage matches. For example, stored "120,w1" plus a new 100 for w1 sends
	 * and stores 120, while the same new 100 with no stage sends 100 and stores "100", replacing
	 * the w1 entry.
	 */
	private static int replaceUnsentScore(int score, String stage) {
		LocalDB db = getLocalDB();

		String scoreStg = db.getUnSentScore();
		int scoreResult = score;

		if ((scoreStg != null) && (scoreStg.length() > 0)) {
			String scoreStgDecrypted = AESCipher.decrypt("", scoreStg);
			String st[] = scoreStgDecrypted.split(",");
			if (st.length > 0) {
				String lastStage = null;
				if (st.length > 1) {
					lastStage = st[1];
				}
				// parseInt throws on a non-numeric first field, which propagates to the caller.
				int lastScore = Integer.parseInt(st[0]);
				// Strictly greater: an equal stored score leaves the new one in use. A null stage
				// matches only an entry stored without a stage.
				if ((lastScore > score) && ((stage == null) ? (lastStage == null) : (stage.equals(lastStage)))) {
					scoreResult = lastScore;
				}
			} else {
				Log.d(TAG, "corrupt score");
			}
		} else {
			Log.d(TAG, "no unsent score");
		}

		// The entry is rewritten on every call, so only the most recent stage's best score is
		// remembered.
		getLocalDB().setUnSentScore(AESCipher.encrypt("", String.valueOf(scoreResult) + (stage == null ? "" : "," + stage)));

		return scoreResult;
	}

	public static boolean isLoggedinMember() {
		return getApiAccessor().isLoggedinMember();
	}

	public static String getCalrinexId() {
		return getApiAccessor().getCalrinexId();
	}

	public static boolean hasRegistered() {
		return getLocalDB().hasRegistered();
	}

	/**
	 * Reports false before initialization or without an active Facebook session, whatever the
	 * stored flag says.
	 */
	public static boolean hasBindedFacebook() {
		if (hasInitialized() && isFacebookSessionActive()) {
			return getLocalDB().hasBindedFacebook();
		} else {
			return false;
		}
	}

	/**
	 * Same gating as Facebook, using the Twitter session state.
	 */
	public static boolean hasBindedTwitter() {
		if (hasInitialized() && isTwitterSessionActive()) {
			return getLocalDB().hasBindedTwitter();
		} else {
			return false;
		}
	}

	/**
	 * Reads only the stored flag and throws if the SDK is not initialized.
	 */
	public static boolean hasBindedPhoneNumber() {
		return getLocalDB().hasBindedPhoneNumber();
	}

	/**
	 * The only status query that never throws before initialize.
	 */
	public static boolean hasInitialized() {
		return (instance != null);
	}

	public static List<Friend> getFriendsCached() {
		return getApiAccessor().getFriendsCached();
	}

	public static List<RankingItem> getRankingCached() {
		return getApiAccessor().getRankingCached();
	}

	public static void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchRelatedItems(callback);
		}
	}

	public static void asyncUpdateDisplayName(String name, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncUpdateDisplayName(name, callback);
		}
	}

	public static void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchDisplayName(calrinexId, callback);
		}
	}

	public static void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback) {
		// The null check runs before reachability, so a missing icon is reported even offline.
		if (icon == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty icon");
		} else if (checkReachability(callback)) {
			getApiAccessor().asyncUpdateIcon(icon, callback);
		}
	}

	public static void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback) {
		if (calrinexId == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
		} else if (checkReachability(callback)) {
			getApiAccessor().asyncFetchIcon(calrinexId, callback);
		}
	}

	public static void asyncFetchAppBanner(String appId, OnFetchImageCallback callback) {
		asyncFetchAppBanner(appId, "landscape", callback);
	}

	/**
	 * aspectType must be exactly "portrait" or "landscape". The two-argument overload supplies
	 * "landscape".
	 */
	public static void asyncFetchAppBanner(String appId, String aspectType, OnFetchImageCallback callback) {
		if (appId == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
		} else if ((aspectType == null)
				|| (!("portrait".equals(aspectType) || "landscape".equals(aspectType)))) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty aspect");
		} else if (checkReachability(callback)) {
			getApiAccessor().asyncFetchAppBanner(appId, aspectType, callback);
		}
	}

	public static void asyncFetchBanner(String url, OnFetchImageCallback callback) {
		if (url == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty url");
		} else if (checkReachability(callback)) {
			getApiAccessor().asyncFetchBanner(url, callback);
		}
	}

	public static void asyncFetchAllIcons(List<String> calrinexIds, OnFetchAllIconsCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchAllIcons(calrinexIds, callback);
		}
	}

	public static void asyncSendPresent(String userId, String category, String jsonText, String message,
			SimpleCalrinexCallback callback) {
		// category follows stage rules without "/": 1 to 16 ASCII letters or digits. jsonText may
		// be null or up to 1000 characters, and message null or up to 100. All checks run before
		// the network test.
		if (category == null || category.length() < 1 || category.length() > 16) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
		} else if (category.matches("^[0-9a-zA-Z]+$") == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
		} else if (jsonText != null && jsonText.length() > 1000) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
		} else if (message != null && message.length() > 100) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
		} else if (checkReachability(callback)) {
			getApiAccessor().asyncSendPresent(userId, category, jsonText, message, callback);
		}
	}

	public static void asyncReceievePresent(String presentId, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncReceivePresent(presentId, callback);
		}
	}

	public static void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncDeletePresent(presentId, callback);
		}
	}

	public static void asyncRestorePresents(SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncRestorePresents(callback);
		}
	}

	public static void asyncFetchPresents(OnFetchPresentsCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncFetchPresents(callback);
		}
	}

	public static void asyncSendUserData(String key, String jsonText, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncSendUserData(key, jsonText, callback);
		}
	}

	public static void asyncRecieveUserData(String key, OnFetchUserDataCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncRecieveUserData(key, callback);
		}
	}

	public static Date getTime() {
		// Returns the device clock's current time, not a server time.
		return new Date();
	}

	/**
	 * factory for APIAccessor
	 * 
	 * @return MockAPIAccessor when useMockApi is set, HttpAPIAccessor otherwise
	 */
	static APIAccessor factoryAPIAccessor(Context context, String gameKey, String gameToken, boolean useMockApi) {
		// Package-private so tests can build an accessor directly. initialize is called on
		// whichever implementation is chosen before it is returned.
		final APIAccessor ac;

		if (useMockApi) {
			ac = new MockAPIAccessor();
		} else {
			ac = new HttpAPIAccessor();
		}
		ac.initialize(context, gameKey, gameToken);
		return ac;
	}

	static APIAccessor getApiAccessor() {
		return getInstance().api;
	}

	static LocalDB getLocalDB() {
		return getInstance().localDB;
	}

	/**
	 * Instance methods, so callers need the instance. Only these three methods touch the flag.
	 */
	public boolean shouldLockApi() {
		return shouldLockApi;
	}

	public void setShouldLockApi() {
		shouldLockApi = true;
	}

	public static String getInviteCode() {
		return getApiAccessor().getInviteCode();
	}

	public static void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncRegisterInviteCode(code, callback);
		}
	}

	public static void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncInviteCodeV2GetData(callback);
		}
	}

	public static void asyncInviteCodeV2Input(String code, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncInviteCodeV2Input(code, callback);
		}
	}

	public static void asyncInviteCodeV2GetCode(OnFetchInviteCodeV2GetCodeCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncInviteCodeV2GetCode(callback);
		}
	}

	public static void asyncInviteCodeV2TakeReward(String rewardId, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncInviteCodeV2TakeReward(rewardId, callback);
		}
	}

	public static void asyncUpdateUserAccessPage(String pageName, SimpleCalrinexCallback callback) {
		if (checkReachability(callback)) {
			getApiAccessor().asyncUpdateUserAccessPage(pageName, callback);
		}
	}

	public void unlockAPI() {
		shouldLockApi = false;
	}

	private static boolean isConnectedWith3G() {
		// Returns true when any mobile network reports itself available, even if another network
		// is the active one.
		ConnectivityManager cm = (ConnectivityManager)getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		for (NetworkInfo netInfo : infos) {
			if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used as the first gate by most async calls. No active network gives NetworkFlightMode and an
	 * inactive one gives NetworkUnAvailable. The callback is invoked synchronously and false tells
	 * the caller to stop. getInstance makes this throw before initialize.
	 */
	private static boolean checkReachability(CalrinexCallback callback) {
		// network reachability
		ConnectivityManager cm = (ConnectivityManager) getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null) {
			callback.onError(CalrinexError.NetworkFlightMode, "");
			return false;
		} else if (!network.isAvailable()) {
			callback.onError(CalrinexError.NetworkUnAvailable, "");
			return false;
		}
		return true;
	}

	/**
	 * The Facebook accessor is missing when the SDK could not start in initialize.
	 */
	private static boolean checkFacebook(CalrinexCallback callback) {
		// Reports AuthFailed through the callback when the accessor could not be created, so
		// callers skip the login.
		if (getInstance().facebook == null) {
			callback.onError(CalrinexError.AuthFailed, "facebook unavailable");
			return false;
		}
		return true;
	}

	/**
	 * Forward from the host Activity's onActivityResult, needed for the Facebook login result.
	 * Before initialize it only logs.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (hasInitialized()) {
			if (getInstance().facebook != null) {
				getInstance().facebook.onActivityResult(requestCode, resultCode, data);
			}
		}
		Log.d(TAG, "Calrinex.onActivityResult");
	}

	public static void onNewIntent(Intent intent) {
		// Extras are stored even before initialize, so a launch from a notification can be read
		// later with getNotificationParameters.
		Bundle bundle = intent.getExtras();
		setNotificationParameters(bundle);
		if (hasInitialized()) {
			if (getInstance().twitter != null) {
				getInstance().twitter.onNewIntent(intent);
			}
		}
		Log.d(TAG, "Calrinex.onNewIntent");
	}

	/**
	 * Runs only when initialized with a registered callback. Parameters are rebuilt from the
	 * bundle and delivered on the UI thread. The static map is read when the Runnable runs and is
	 * not cleared here.
	 */
	static void onReceivedNotification(final String message, Bundle bundle) {
		Log.d(TAG, "onReceivedNotification:" + message);
		if (hasInitialized()) {
			final OnReceiveNotificationCallback callback = getInstance().notificationCallback;
			if ((callback != null)) {
				setNotificationParameters(bundle);
				getInstance().context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onReceive(message, notificationParameters);
					}
				});
			}
		}
	}

	/**
	 * Drops references held by the instance and clears it, which allows initialize to run again.
	 * Later calls throw until then.
	 */
	public static void onDestroy() {
		if (instance != null) {
			Calrinex current = getInstance();
			current.api = null;
			current.context = null;
			current.facebook = null;
			current.localDB = null;
		}
		instance = null;
	}

	public static void setOnReceivedNotificationCallback(OnReceiveNotificationCallback callback) {
		getInstance().notificationCallback = callback;
	}

	/**
	 * A null bundle leaves the previous parameters untouched. A bundle whose "notification" flag
	 * is false replaces them with an empty map. Only the five listed keys are copied, and each one
	 * is copied only when present.
	 */
	static void setNotificationParameters(Bundle bundle) {
		if (bundle == null) {
			Log.d(TAG, "empty bundle");
			return;
		}
		Log.d(TAG, "bundle category:" + bundle.getString("category"));
		boolean fromNotification = bundle.getBoolean("notification");
		notificationParameters = new HashMap<String, String>();
		if (fromNotification) {
			String param;
			param = bundle.getString("category");
			if (param != null)
				notificationParameters.put("category", param);
			param = bundle.getString("userId");
			if (param != null)
				notificationParameters.put("userId", param);
			param = bundle.getString("stage");
			if (param != null)
				notificationParameters.put("stage", param);
			param = bundle.getString("present");
			if (param != null)
				notificationParameters.put("present", param);
			param = bundle.getString("message");
			if (param != null)
				notificationParameters.put("message", param);
		}

	}

	/**
	 * Never returns null. A stored map is returned once and then cleared, so a second call gets a
	 * new empty map.
	 */
	public static Map<String, String> getNotificationParameters() {
		Map<String, String> map;
		if (notificationParameters == null) {
			Log.d(TAG, "empty parameters");
			map = new HashMap<String, String>();
		} else {
			map = notificationParameters;
			Log.d(TAG, map.toString());
			notificationParameters = null;
		}
		return map;
	}

	public static void addAlarm(String message, Date date) {
		AlarmReciever.addAlarmWithMessage(getInstance().context, date, message);
	}

	/**
	 * Rebuilds an intent that matches the scheduled one. Intent matching for PendingIntent
	 * compares action, type and target class but not extras, so the same request code 0 finds the
	 * existing alarm to cancel.
	 */
	public static void clearAlarm() {
		AlarmManager am = (AlarmManager)getInstance().context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getInstance().context, AlarmReciever.class);
		intent.setAction("alarm");
		intent.setType("default");
		intent.putExtra("alarmType", "default");
		PendingIntent sender = PendingIntent.getBroadcast(
				getInstance().context, 0, intent, 0);
		am.cancel(sender);
		AlarmReciever.cancelTimer();
	}

	public static void activateFacebookSession(
			OnFacebookLoginCallback callback) {
		if (checkFacebook(callback)) {
			getInstance().facebook.login(callback);
		}
	}

	public static boolean isFacebookSessionActive() {
		// Null-safe, so hasBindedFacebook can call it when Facebook failed to start.
		return getInstance().facebook != null && getInstance().facebook.isFacebookSessionActive();
	}

	public static boolean isTwitterSessionActive() {
		return getInstance().twitter.isSessionActive();
	}

	public static String getIconCacheFilePath(String calrinexId) {
		return getApiAccessor().getIconCacheFilePath(calrinexId);
	}

	/**
	 * The id is generated as a random UUID on first use and persisted. A null or empty stored
	 * value both count as missing, so the same id is returned across launches.
	 */
	static String getDeviceId() {
		Log.d(TAG, "getDeviceId");
		String did;
		did = getLocalDB().getDeviceId();
		if ((did == null) || (did.length() == 0)) {
			did = UUID.randomUUID().toString();
			Log.d(TAG, "did from generated:" + did);
			getLocalDB().setDeviceId(did);
			Log.d(TAG, "did saved");
		} else {
			Log.d(TAG, "did from cache");
		}
		return did;
	}

	/**
	 * Generated once from a SecureRandom int passed through Hash.encode, then stored and reused
	 * for every identity on this device. Only null triggers regeneration.
	 */
	static String getDevicePassword() {
		Log.d(TAG, "getDevicePassword");
		String password = getLocalDB().getDevicePassword();
		if (password == null) {
			SecureRandom rand = new SecureRandom();
			password = Hash.encode("" + rand.nextInt());
			Log.d(TAG, "p generated");
			getLocalDB().setDevicePassword(password);
			Log.d(TAG, "p saved");
		} else {
			Log.d(TAG, "p from cache");
		}
		return password;
	}

	static String getFacebookSelfId() {
		return getInstance().facebook.getSelfId();
	}

	static String getTwitterSelfId() {
		return getInstance().twitter.getSelfId();
	}

	static String getFacebookFriendName(Uci uci) {
		return getInstance().facebook.getFriendName(uci);
	}

	static String getTwitterFriendName(Uci uci) {
		return getInstance().twitter.getFriendName(uci);
	}

	static String getFacebookFriendPictureUrl(Uci uci) {
		// Returns null instead of throwing when the Facebook accessor was never created.
		return getInstance().facebook == null ? null : getInstance().facebook.getPictureUrl(uci);
	}

	static String getTwitterFriendPictureUrl(Uci uci) {
		return getInstance().twitter.getPictureUrl(uci);
	}

	/**
	 * Exposes the stored Activity to package code. It throws before initialize and after
	 * onDestroy.
	 */
	static Context getCurrentContext() {
		return getInstance().context;
	}

}
