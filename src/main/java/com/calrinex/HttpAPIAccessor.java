/*
 * Wraps the Calrinex HTTP API. Most async methods post to the UI thread and run an AsyncTask whose
 * background step calls a static API method with the stored access token; the result step turns a
 * transport error, an empty body, a JSON status or the payload into one callback call. Login and
 * registration store the token, calrinex id, server public key and ranking settings in LocalDB,
 * and fill the in-memory maps that icon fetching reads. Methods that call checkAuth need such a
 * login first. Image files are named by key and timestamp, so a new timestamp leaves older files
 * unreachable.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.calrinex.security.AESCipher;
import com.calrinex.security.RSACipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one session's state: the Activity context, the game key and token, lazily loaded
 * credentials, and caches that parsed responses fill and later requests read. Callbacks come from
 * AsyncTask.onPostExecute on the main thread, except argument checks that are reported directly on
 * the caller's thread.
 */
class HttpAPIAccessor implements APIAccessor {
	
	/**
	 * Every method that posts through runOnUiThread casts this to Activity, so initialize must
	 * receive an Activity before those methods are used. While it is null, getAccessToken returns
	 * null and saveAccessToken does nothing.
	 */
	private Context context;
	/**
	 * The game key and token go only to the calls that need no login: register, phone
	 * registration, phone verification and login.
	 */
	private String gameKey;
	private String gameToken;
	/**
	 * In-memory copy of the access token. Null means it is not loaded yet or is absent, and
	 * getAccessToken then retries LocalDB on each call.
	 */
	private String accessToken;
	/**
	 * Loaded lazily by getCalrinexId and set from the "calrinexId" field of login and registration
	 * responses. Ids in friend, ranking and present lists are compared with it to flag the user's
	 * own entry.
	 */
	private String calrinexId;
	/**
	 * Decoded server key bytes. When this is null, score sending falls back to AES under the
	 * calrinex id.
	 */
	private byte[] publicKey;
	/**
	 * Replaced by asyncFetchFriends. getFriendsCached returns this same list object, not a copy.
	 */
	private List<Friend> cachedFriends = new ArrayList<Friend>();
	/**
	 * Replaced on success by asyncFetchRanking and asyncFetchRankingPeriodAndStage. The stage-only
	 * fetch and the last-score fetch leave it as it is.
	 */
	private List<RankingItem> cachedRanking = new ArrayList<RankingItem>();
	/**
	 * Decoded app banners keyed by app id, written by asyncFetchAppBanner.
	 */
	private Map<String,Bitmap> cacheAppBanners = new HashMap<String,Bitmap>();
	/**
	 * Server icon timestamps by calrinex id. They form part of icon cache file names. For another
	 * user, a missing entry means no Calrinex icon is known.
	 */
	private Map<String,Date> cacheIconLastUpdated = Collections.synchronizedMap(new HashMap<String,Date>());
    /**
     * Uci to calrinex id and back, filled from ranking, friends, login and register results.
     * asyncFetchIcon uses the id-to-uci side.
     */
    private Map<Uci,String> cacheCalrinexIds = new HashMap<Uci,String>();
    /**
     * Synchronized because asyncFetchIcon reads it inside doInBackground on a worker thread, while
     * response parsing writes it on the main thread.
     */
    private Map<String,Uci> cacheUcis = Collections.synchronizedMap(new HashMap<String,Uci>());

    /**
     * Resets only the in-memory token, so the next getAccessToken reads LocalDB again. The cached
     * calrinex id, the public key and the maps keep their values.
     */
    @Override
	public void initialize(Context context,String gameKey,String gameToken){
		this.context = context;
		this.gameKey = gameKey;
		this.gameToken = gameToken;
        this.accessToken = null;
	}

	/**
	 * Returns the cached token. On first use it reads the encrypted value from LocalDB and
	 * decrypts it with AESCipher. A missing stored value or a failed decryption leaves the field
	 * null, so callers see null and the lookup is repeated on the next call.
	 */
	private String getAccessToken(){
		if(this.context == null) return null;
		if(this.accessToken == null){
			LocalDB db = new LocalDB(this.context);
			String enc = db.getAccessToken();
			if(enc != null){
				String dec = AESCipher.decrypt("",enc);
				if(dec != null){
					this.accessToken = dec;
				}
			}
		}
		return this.accessToken;
	}

	/**
	 * Writes memory and LocalDB together. A null token clears both; this is how checkStatus
	 * handles "auth failed" and how unbinding the last account logs out.
	 */
	private void saveAccessToken(String accessToken){
		if(this.context == null) return;
		this.accessToken = accessToken;
		LocalDB db = new LocalDB(this.context);
		if(accessToken == null){
			db.setAccessToken(null);
		} else {
			db.setAccessToken(AESCipher.encrypt("",accessToken));
		}
	}
	
	/**
	 * Same lazy load-and-decrypt pattern as getAccessToken, but it uses decryptBytes for the raw
	 * key and has no null-context check.
	 */
	private byte[] getPublicKey(){
		if(this.publicKey == null){
			LocalDB db = new LocalDB(this.context);
			String saved = db.getPublicKey();
			if(saved != null){
				byte[] dec = AESCipher.decryptBytes("",saved);
				if(dec != null){
					this.publicKey = dec;
				}
			}
		}
		return this.publicKey;
	}

	/**
	 * Keeps the key in memory and stores it AES-encrypted, so later sessions load it through
	 * getPublicKey and send RSA-encrypted scores.
	 */
	private void savePublicKey(byte[] keydata){
		this.publicKey = keydata;
		LocalDB db = new LocalDB(this.context);
		db.setPublicKey(AESCipher.encrypt("",keydata));
	}

	/**
	 * Resends a score that LocalDB holds as unsent. checkAuth runs first, so this throws
	 * IllegalStateException when no token and id are available. The send goes through
	 * asyncSendScore or asyncSendScoreWithStage; a successful send clears the stored entry, and a
	 * failed one leaves it for the next call from a ranking fetch or a login.
	 */
	private void asyncSendScoreIfUnSent(){
		checkAuth();
		LocalDB db = new LocalDB(this.context);
		
		//前回のスコア送信に失敗したものがあれば再度今回の送信前に送っておく
		String scoreStr = db.getUnSentScore();
		// A null or empty entry means nothing is pending, so no request is made.
		if(scoreStr != null && scoreStr.length() >= 1){
			String[] scoreStrs = AESCipher.decrypt("",scoreStr).split(",");
			String stage = null;
			
			// The decrypted text is "score" or "score,stage". For example, "1200,s3" gives score
			// 1200 and stage "s3", while "1200" has no stage and goes through asyncSendScore with
			// an empty stage.
			if(scoreStrs.length > 1){
				stage = scoreStrs[1];
			}
			
			//レスポンスは取り急ぎ適当とする
			int score = Integer.parseInt(scoreStrs[0]);
			// Results are ignored here. On success asyncSendScoreWithStage clears the pending
			// entry itself, and on failure the entry simply stays stored.
			OnSendScoreCallback cb = new OnSendScoreCallback(){
				@Override
				public void onSuccess(List<RankingItem> ranking, Date startDate) {
				}
	
				@Override
				public void onError(CalrinexError reason, String message) {
				}
			};
			if(stage == null){
				this.asyncSendScore(score,"",cb);
			} else {
				this.asyncSendScoreWithStage(score,stage,"",cb);
			}
		}
	}
	
    /**
     * Registers the uci with its password and the force flag. On an "ok" status it stores the
     * session as asyncLogin does, resends any pending score and reports the calrinex id. A null
     * uci is reported at once on the caller's thread, with no request. After success, an empty
     * push registration id triggers Calrinex.asyncRegisterDevice, whose outcome is only logged.
     */
    @Override
	public void asyncRegister(final Uci uci,final String password,final boolean force, final OnLoginCallback callback){
		if(uci == null){
			callback.onError(CalrinexError.InvalidAPIParameter, "empty uci");
			return;
		}
        Log.d("Calrinex", "asyncRegister:"+uci.toString());

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    // The task is created and executed inside runOnUiThread because AsyncTask requires
			    // both steps on the main thread. doInBackground then runs on a worker thread and
			    // onPostExecute back on the main thread.
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			            Log.d("Calrinex", "register start");

			            LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
						String regId = db.getGCMRegisterId();
						// Kept in the static field so that onPostExecute can see which push id was
						// sent with this registration.
						regId_ = regId;
			        	// Sends the uci as text, the password, the force flag, both game
			        	// credentials and the push id read above.
			        	return API.register(uci.toString(),password,force,gameKey,gameToken,regId);
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	// The checks run in a fixed order: transport error, then empty body, then
			        	// JSON status, and only then the payload. Each failure reports once and
			        	// stops.
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							// When checkStatusLogin returns false it has already called onError,
							// so nothing more is reported here.
							if(HttpAPIAccessor.this.checkStatusLogin(res,callback)){
								LocalDB db = Calrinex.getLocalDB();
								// The token and calrinex id must be saved before getCalrinexId is
								// used as a cache key below. They must also come before
								// asyncSendScoreIfUnSent, whose checkAuth would otherwise throw.
								saveAccessToken(res.getString("accessToken"));
								//calrinexIdの保存
								saveCalrinexId(res);
								db.setInviteCode(res.getString("inviteCode"));
								// Stored before the pending score resend below, so that resend
								// already encrypts with the new key.
								parsePublicKey(res,db);
								
								// A time in milliseconds since the epoch. Zero or less means the
								// account has no uploaded icon; no timestamp is then recorded, and
								// asyncFetchIcon asks the server for the user's own icon.
								long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
								if(0 < lastIconUpdatedAt){
									HttpAPIAccessor.this.cacheIconLastUpdated.put(getCalrinexId(),new Date(lastIconUpdatedAt));
								}
								parseRankingSettings(res,db);
								// Marks the device as registered. asyncUnbindUci is where it is
								// set back to false.
								db.setRegistered();
								
								//アプリでuciがbindされたかチェック
								checkUcis(db, res.getJSONArray("ucis"), uci);

								//前回のスコア送信に失敗したものは再送する
								asyncSendScoreIfUnSent();
				                // Maps the new id to the uci just registered, for later icon
				                // lookups.
				                HttpAPIAccessor.this.cacheUcis.put(getCalrinexId(),uci);
								callback.onSuccess(getCalrinexId());
                                // An empty id means no push id was available at registration, so
                                // the device is registered separately now that a token exists.
                                if(regId_.equals("")){
                                    Calrinex.asyncRegisterDevice(new SimpleCalrinexCallback(){
                                        @Override
                                        public void onSuccess() {
                                            Log.d("Calrinex" , "Success Register Push Id");
                                        }

                                        @Override
                                        public void onError(CalrinexError reason, String detail) {
                                            Log.d("Calrinex" , "Error Register Push Id:" + detail);
                                        }
                                    });
                                }
							}
			        	}catch(JSONException e){
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}

	/**
	 * Sends the stored push registration id together with the current token; no checkAuth runs
	 * first. The reply goes through checkStatusLogin, so only login-style messages map to specific
	 * errors.
	 */
	@Override
    public void asyncRegisterDevice(final SimpleCalrinexCallback callback){
        ((Activity)this.context).runOnUiThread(new Runnable(){
            @Override
            public void run(){
                AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
                    @Override
                    // 別スレッドで処理を行う
                    protected APIResponse doInBackground(String... params) {
                        LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
                        String regId = db.getGCMRegisterId();
                        Log.d("Calrinex" , "register push ID start:" + regId);
                        return API.registerDevice(regId,getAccessToken());
                    }

                    // 処理が終了したあとにそのスレッドで処理を行う
                    @Override
                    protected void onPostExecute(APIResponse data){
                        String json = data.getTextData();
                        if(data.isError()){
                            callback.onError(data.getError(), "");
                            return;
                        }
                        if(json.length() < 1){
                            callback.onError(CalrinexError.ServerTooBusy, "no response");
                            return;
                        }
                        try{
                            JSONObject res = new JSONObject(json);
                            if(checkStatusLogin(res,callback)){
                                callback.onSuccess();
                            }
                        }catch(JSONException e){
                            callback.onError(CalrinexError.ServerTooBusy,"corrupt response");
                        }
                    }


                };
                task.execute();
            }
        });
    }

	/**
	 * getString throws JSONException when the field is absent, before either copy changes.
	 * Otherwise the id is set both in memory and in LocalDB.
	 */
	private void saveCalrinexId(JSONObject res) throws JSONException{
		this.calrinexId = res.getString("calrinexId");
		LocalDB db = new LocalDB(this.context);
		db.setCalrinexId(this.calrinexId);
	}

	/**
	 * Decodes the base64 key and stores it, which switches later score sends from AES to RSA.
	 */
	private void parsePublicKey(JSONObject res,LocalDB db) throws JSONException{
		String pubKeyStrBase64 = res.getString("publicKey");
		if(pubKeyStrBase64 != null){
			this.savePublicKey(Base64.decode(pubKeyStrBase64,Base64.DEFAULT));
		}
	}

	/**
	 * Compares the uci types that the server reports as bound with the flags LocalDB held before.
	 * When a type that was bound is now missing, its synced friend ucis are deleted. For example,
	 * a stored Facebook flag of true with no Facebook uci in the list removes every "facebook"
	 * row. The flags are then rewritten from the list.
	 */
	private void checkUcis(LocalDB db,JSONArray list,Uci loginUci) throws JSONException{
		boolean bindFacebook = false;
		boolean bindTwitter = false;
		boolean bindPhoneNumber = false;
		// Each uci counts only for the first type it matches; ucis of other types set no flag.
		for(int i=0;i<list.length();i++){
			Uci uci = new Uci(list.getString(i));
			if(uci.isFacebook()){
				bindFacebook = true;
			} else if(uci.isTwitter()){
				bindTwitter = true;
			} else if(uci.isPhone()){
				bindPhoneNumber = true;
			}
		}
		
		if(db.hasBindedFacebook() && !bindFacebook){
			//アプリでfacebookをアンバインドしたらfriendsもクリアする
			SyncedUciDBHelper udb = new SyncedUciDBHelper(this.context);
			udb.removeUciByType("facebook");
			udb.close();
		}
		if(db.hasBindedTwitter() && !bindTwitter){
			//アプリでtwitterをアンバインドしたら同じくfriendsもクリアする
			SyncedUciDBHelper udb = new SyncedUciDBHelper(this.context);
			udb.removeUciByType("twitter");
			udb.close();
		}
		if(db.hasBindedPhoneNumber() && !bindPhoneNumber){
			//アプリで電話番号をアンバインドしたら同じくfriendsもクリアする
			SyncedUciDBHelper udb = new SyncedUciDBHelper(this.context);
			udb.removeUciByType("phone");
			udb.close();
		}
		// The Facebook and Twitter flags always follow the server list.
		db.setBindedFacebook(bindFacebook);
		db.setBindedTwitter(bindTwitter);

		// The phone flag is rewritten only when the login uci is a phone uci, so a Facebook login
		// never changes it here. The phone rows above are still removed whenever the old flag was
		// set and no phone uci came back.
		if(loginUci.isPhone()){
			db.setBindedPhoneNumber(bindPhoneNumber);
		}
	}
	
	/**
	 * Maps the response status for data calls. "maintenance" gives Maintenance with the server
	 * message, "ok" returns true, and any other status looks up the "message" text. Known texts
	 * map to matching CalrinexError values; unknown ones are logged and reported as ServerFailed.
	 * A missing "status" or "message" key throws JSONException, which callers report as a corrupt
	 * response.
	 */
	private boolean checkStatus(JSONObject res,CalrinexCallback callback) throws JSONException{
		String status = res.getString("status");
		if(status.equals("maintenance")){
			callback.onError(CalrinexError.Maintenance, res.getString("message"));
			return false;
		}
		if(!status.equals("ok")){
			String message = res.getString("message");
			//アクセストークンが無効化された場合はクリア
			if(message.equals("already invited")){
				callback.onError(CalrinexError.AlreadyInvited, message);
			} else if(message.equals("invalid parameter")){
				callback.onError(CalrinexError.InvalidAPIParameter, message);
			} else if(message.equals("own code")){
				callback.onError(CalrinexError.OwnCode, message);
			} else if(message.equals("already used")){
				callback.onError(CalrinexError.AlreadyUsed, message);
			} else if(message.equals("not exist")){
				callback.onError(CalrinexError.NotExist, message);
			} else if(message.equals("uncompleted")){
				callback.onError(CalrinexError.Uncompleted, message);
			} else if(message.equals("no master data")){
				callback.onError(CalrinexError.NoMasterData, message);
			} else if(message.equals("auth failed")){
				// Clearing the token makes isLoggedinMember false, so checkAuth throws until the
				// next successful login.
				this.saveAccessToken(null);
				callback.onError(CalrinexError.AuthFailed, message);
			} else {
				Log.d("Calrinex" ,"err->"+message);
				callback.onError(CalrinexError.ServerFailed,message);
			}
			return false;
		}
		return true;
	}


	/**
	 * Same status handling for login, registration and device calls, with their own message texts.
	 * "invalid password" maps to AuthFailed, but unlike checkStatus the stored token stays in
	 * place.
	 */
	private boolean checkStatusLogin(JSONObject res,CalrinexCallback callback) throws JSONException{
		String status = res.getString("status");
		if(status.equals("maintenance")){
			callback.onError(CalrinexError.Maintenance, res.getString("message"));
			return false;
		}
		if(!status.equals("ok")){
			String message = res.getString("message");
			if(message.equals("invalid gametoken")){
				callback.onError(CalrinexError.InvalidGameToken, message);
			} else if(message.equals("already registered")){
				callback.onError(CalrinexError.AlreadyRegistered, message);
			} else if(message.equals("invalid password")){
				callback.onError(CalrinexError.AuthFailed, message);
			} else if(message.equals("not registered")){
				callback.onError(CalrinexError.NotRegistered, message);
			} else {
				Log.d("Calrinex" ,"err->"+message);
				callback.onError(CalrinexError.ServerFailed,message);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Copies into LocalDB the ranking period, the close day, weekday and time, the
	 * start-notification counts and two start templates. Fields are written one by one, so a
	 * missing key throws after the earlier fields are already saved.
	 */
	private void parseRankingSettings(JSONObject res,LocalDB db) throws JSONException{
		db.setRankingType(res.getString("rankingPeriodType"));
		db.setRankingCloseDay(res.getInt("rankingCloseDay"));
		db.setRankingCloseDayOfWeek(res.getInt("rankingCloseDayOfWeek"));
		db.setRankingCloseTime(res.getString("rankingCloseTime"));
		db.setRankingNotificationTimesDaily(res.getInt("rankingTimesStartNotificationDaily"));
		db.setRankingNotificationTimesWeekly(res.getInt("rankingTimesStartNotificationWeekly"));
		db.setRankingNotificationTimesMonthly(res.getInt("rankingTimesStartNotificationMonthly"));
		db.setRankingTemplateStart1(res.getString("templateStartNewRanking1"));
		db.setRankingTemplateStart2(res.getString("templateStartNewRanking2"));
	}

	/**
	 * Registers by phone number with a verification code. The phone uci is built from the number
	 * in the background. On success the session is stored as in asyncRegister and the number is
	 * recorded as verified. This path neither fills cacheUcis nor checks the push id afterwards.
	 */
	@Override
	public void asyncRegisterPhoneNumberWithSecret(final String code,final String phonenumber,
										final String password,final boolean force, final OnLoginCallback callback){
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			            Log.d("Calrinex", "register start");

                        LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
                        String regId = db.getGCMRegisterId();
                        Uci uci = Uci.phone(phonenumber);
                        return API.registerPhoneNumberWithSecret(uci.toString(), password, code, phonenumber, force, gameKey,gameToken,regId);
					}
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(checkStatusLogin(res,callback)){
								LocalDB db = Calrinex.getLocalDB();
								saveAccessToken(res.getString("accessToken"));
								//calrinexIdの保存
								saveCalrinexId(res);
								db.setInviteCode(res.getString("inviteCode"));
								parsePublicKey(res,db);

								long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
								if(0 < lastIconUpdatedAt){
									HttpAPIAccessor.this.cacheIconLastUpdated.put(getCalrinexId(),new Date(lastIconUpdatedAt));
								}
								parseRankingSettings(res,db);
								// Recorded as verified, separately from the number that
								// asyncVerifyPhoneNumber records as sent.
								db.setVerifiedPhoneNumber(phonenumber);
								db.setRegistered();
								
								//アプリでuciがbindされたかチェック
								checkUcis(db, res.getJSONArray("ucis"), Uci.phone(phonenumber));
								//前回のスコア送信に失敗したものは再送する
								asyncSendScoreIfUnSent();
								callback.onSuccess(getCalrinexId());
							}
			        	}catch(JSONException e){
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}
	
	
    /**
     * Asks the server to verify a phone number using only the game credentials, so no login is
     * needed. On success the number is stored as sent.
     */
    @Override
	public void asyncVerifyPhoneNumber(final String phoneNumber, final SimpleCalrinexCallback callback){
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	return API.verifyPhoneNumber(phoneNumber, gameKey, gameToken);
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								LocalDB db = Calrinex.getLocalDB();
								db.setSentPhoneNumber(phoneNumber);
								callback.onSuccess();
							}
			        	}catch(JSONException e){
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}
	
	
	/**
	 * Requests a code for the given uci, sent with whatever token is stored. On an "ok" status the
	 * "code" field is passed to the callback.
	 */
	@Override
	public void asyncFetchChangePasswordCode(final Uci uci,
			final OnFetchPasswordChangeCodeCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	Log.d("Calrinex", "register start");
			        	return API.fetchChangePasswordCode(uci.toString(),getAccessToken());
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								callback.onSuccess(res.getString("code"));
							}
			        	}catch(JSONException e){
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
		
	}
	
    /**
     * Logs in with a uci and password, plus a password change code that may be null. On success it
     * saves the token, id, invite code, public key, own icon timestamp, friend count and ranking
     * settings. It then checks the bound ucis, resends a pending score and reports the calrinex
     * id. A null uci is reported at once on the caller's thread.
     */
    @Override
	public void asyncLogin(final Uci uci,final String password, final String changePasswordCode, final OnLoginCallback callback){
		if(uci == null){
			callback.onError(CalrinexError.InvalidAPIParameter, "empty uci");
			return;
		}
        Log.d("Calrinex", "asyncLogin:"+uci.toString());

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	Log.d("Calrinex", "login start");
						LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
						String regId = db.getGCMRegisterId();
			        	return API.login(uci.toString(),password,gameKey,gameToken,regId,changePasswordCode);
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatusLogin(res,callback)){
								LocalDB db = Calrinex.getLocalDB();
								saveAccessToken(res.getString("accessToken"));
								saveCalrinexId(res);
								db.setInviteCode(res.getString("inviteCode"));
								parsePublicKey(res,db);

								long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
								if(0 < lastIconUpdatedAt){
									HttpAPIAccessor.this.cacheIconLastUpdated.put(getCalrinexId(),new Date(lastIconUpdatedAt));
								}

								//friend countが減っていた場合は同期済みのuciをクリアする
								int friendcount = res.getInt("friendCount");
								// A smaller server friend count clears every synced uci; for
								// example, 10 stored and 8 returned clears them. The new count is
								// then stored, whether it went up or down.
								if(friendcount < db.getFriendCount()){
									SyncedUciDBHelper sdb = new SyncedUciDBHelper(context);
									sdb.removeAllUci();
									sdb.close();
								}
								db.setFriendCount(friendcount);
								
								parseRankingSettings(res,db);
								db.setRegistered();

								//アプリでuciがbindされたかチェック
								checkUcis(db, res.getJSONArray("ucis"), uci);
								//前回のスコア送信に失敗したものは再送する
								asyncSendScoreIfUnSent();
                                // Maps the id to the uci used for this login.
                                HttpAPIAccessor.this.cacheUcis.put(getCalrinexId(), uci);
								callback.onSuccess(getCalrinexId());
							}
			        	}catch(JSONException e){
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}

	/**
	 * Binds one more uci to the logged-in account. checkAuth throws on the caller's thread before
	 * anything is queued, and a null uci comes back from the background step as an
	 * InvalidAPIParameter response. The status is handled here rather than by checkStatus:
	 * "already binded" maps to AlreadyRegistered and every other failure to AuthFailed, and the
	 * token is not cleared.
	 */
	@Override
	public void addUciForLogin(final Uci uci, final String password,
			final OnLoginCallback callback) {
		
		this.checkAuth();
		
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	Log.d("Calrinex", "login start");
			        	if(uci == null){
			        		return new APIResponse(CalrinexError.InvalidAPIParameter, "empty uci");
			        	}
			        	return API.addUciForLogin(uci.toString(),password,getAccessToken());
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	
			        	try{
			        		JSONObject res = new JSONObject(json);
                            LocalDB db = new LocalDB(context);

			        		String status = res.getString("status");
							if(status.equals("maintenance")){
								callback.onError(CalrinexError.Maintenance, res.getString("message"));
								return;
							}
							if(!status.equals("ok")){
								//成功以外はエラーとして処理
								String message = res.getString("message");
								if(message.equals("already binded")){
									callback.onError(CalrinexError.AlreadyRegistered, message);
								} else {
									callback.onError(CalrinexError.AuthFailed, message);
								}
								return;
							}
	        	
							//アクセストークンの入れ替わり判定及び保存
							String oldAt = getAccessToken();
							String newAt = res.getString("accessToken");
							
							// Sets the local bound flag for the uci's type right away, without
							// waiting for a later checkUcis.
							if(uci.isFacebook()){
								db.setBindedFacebook(true);
							} else if(uci.isTwitter()){ 
								db.setBindedTwitter(true);
							} else if(uci.isPhone()){
								db.setBindedPhoneNumber(true);
							}
                            // Records the uci under the current id.
                            cacheUcis.put(getCalrinexId(),uci);

							//アクセストークンが入れ替わっていた場合同時にそのトークンによるログイン処理を行う
							if(newAt == null || oldAt.equals(newAt)){
								// The token is unchanged, so the session stays as it is and the
								// in-memory id is reported directly.
								callback.onSuccess(calrinexId);
							} else {
								// A different token triggers a full asyncLogin with the uci and
								// password just bound. That login stores the new token and id and
								// reports to the same callback.
								HttpAPIAccessor.this.asyncLogin(uci,password,null,callback);
							}
			        	}catch(JSONException e){
                            Log.e("Calrinex", e.getMessage(), e);
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});		
	}

	/**
	 * Unbinds a uci from the account. After an "ok" status it clears the synced friend rows and
	 * the local bound flag for that type; unbinding a phone also removes "email" rows. If no
	 * Facebook, Twitter or phone binding remains and LocalDB has no device id, the device is
	 * marked unregistered and the token is cleared.
	 */
	@Override
	public void asyncUnbindUci(final Uci uci,
			final SimpleCalrinexCallback callback) {
		this.checkAuth();
		
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	Log.d("Calrinex", "unbind uci");
			        	return API.unbindUci(uci.toString(),getAccessToken());
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(!HttpAPIAccessor.this.checkStatus(res,callback)){
								Log.d("Calrinex" ,json);
								return;
							}
	        	
							LocalDB ldb = new LocalDB(HttpAPIAccessor.this.context);
							SyncedUciDBHelper db = new SyncedUciDBHelper(HttpAPIAccessor.this.context);
        	
							if(uci.isFacebook()){
								db.removeUciByType("facebook");                        
                                ldb.setBindedFacebook(false);
                        	} else if(uci.isTwitter()){
                            	db.removeUciByType("twitter");
                            	ldb.setBindedTwitter(false);
                            } else if(uci.isPhone()){
                                db.removeUciByType("phone");
                                db.removeUciByType("email");//一応
                                ldb.setBindedPhoneNumber(false);
                            }
							db.close();
							// For example, with only Facebook bound and no device id, unbinding
							// Facebook leaves all three flags false. Registration and the token
							// are then cleared, and later checkAuth calls throw.
							if(!ldb.hasBindedFacebook() && !ldb.hasBindedPhoneNumber()
								&& !ldb.hasBindedTwitter()  
								&& ldb.getDeviceId() == null){
								//一個も紐づけがなく、腹を括った端末引き継ぎをやっていない場合はアカウント自体を無効化
								//端末引き継ぎをやっている場合は別デバイスでのログイン可
								ldb.setRegistered(false);
	                        	HttpAPIAccessor.this.saveAccessToken(null);
	                        	Log.d("Calrinex" ,"clear access token");
							}
	        	
							Log.d("Calrinex", "unbind success");
							callback.onSuccess();
			        	}catch(JSONException e){
                            Log.e("Calrinex", e.getMessage(), e);
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}

	//非同期でFBとの連携を取りつつuciを名前解決
	private void asyncUpdateGraphLocal(final Set<Uci> ucis,final OnUpdateGrapheCallback callback){
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				// Resolves names in the background. Each Facebook or Twitter uci gets its name
				// from a Calrinex lookup and adds one Friend that carries only that display name.
				// Every uci in the set, of any type, is then written to SyncedUciDBHelper with its
				// name, or null when no name was looked up. The friend list reaches the callback
				// from onPostExecute.
				AsyncTask<String,Integer, List<Friend>> task = new AsyncTask<String,Integer, List<Friend>>(){
	                @Override
	                protected List<Friend> doInBackground(String... params) {
						List<Friend> friends = new ArrayList<Friend>();
	                	Map<Uci,String> uciAndName = new HashMap<Uci,String>();
	                	for(Uci u : ucis){
							if(u.isFacebook()){
								Friend f = new Friend(); 
								String n = Calrinex.getFacebookFriendName(u);
								f.setDisplayName(n);
								uciAndName.put(u,n);
								friends.add(f);
							} else if(u.isTwitter()){
								Friend f = new Friend();
								String n = Calrinex.getTwitterFriendName(u);
								f.setDisplayName(n);
								uciAndName.put(u,n);
								friends.add(f);
							}
	                	}
	                	Log.d("Calrinex", "synced names:"+ucis.size());
	                	
	                	//SQLiteに名前解決後のデータを保存
	                	SyncedUciDBHelper db = new SyncedUciDBHelper(HttpAPIAccessor.this.context);
	                	// Rows are written in one pass only after every lookup has finished, and
	                	// then the helper is closed.
	                	for(Uci u : ucis){
	                		db.addUci(u.toString(),uciAndName.get(u));
	                	}
	                	db.close();
	                	Log.d("Calrinex", "synced ucis:"+ucis.size());
	                	return friends;
	                }
	    
	                @Override
	                protected void onPostExecute(List<Friend> friends){
	                	callback.onSuccess(friends);
	                }
	            };
	            task.execute();
			}
		});
	}

	
	/**
	 * Sends the uci set to the server first. Only after an "ok" status does asyncUpdateGraphLocal
	 * resolve and store names, so a failed request leaves the local table unchanged. The friends
	 * passed to the callback come from that local step, not from the server reply.
	 */
	@Override
	public void asyncUpdateGraph(final Set<Uci> ucis, final OnUpdateGrapheCallback callback) {
		checkAuth();

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
		              @Override
		              protected APIResponse doInBackground(String... params) {
		            	  return API.updateGraph(ucis, getAccessToken());
		              }

		              @Override
		              protected void onPostExecute(APIResponse data){
		            	  String json = data.getTextData();
		            	  if(data.isError()){
		            		  callback.onError(data.getError(), "");
		            		  return;
		            	  }
		            	  if(json.length() < 1){
		            		  callback.onError(CalrinexError.ServerTooBusy, "no response");
		            		  return;
		            	  }
		            	  try{
		            		  JSONObject res = new JSONObject(json);
		            		  if(checkStatus(res,callback)){
		            			  HttpAPIAccessor.this.asyncUpdateGraphLocal(ucis,callback);
		            		  }
		            	  }catch(JSONException e){
		            		  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		            	  }
		              }
		        };
		        task.execute();	
			}
		});
	}


    /**
     * Fetches the friend list and turns each entry into a Friend. Along the way it records
     * uci-to-id and id-to-uci pairs and icon timestamps for later icon fetches, and flags the
     * user's own entry. It then replaces cachedFriends and raises the stored friend count when the
     * list grew.
     */
    @Override
	public void asyncFetchFriends(final OnFetchFriendsCallback callback) {
		checkAuth();

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
			    AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
			        @Override
			        protected APIResponse doInBackground(String... params) {
			        	return API.fetchFriends(getAccessToken());
			        }
			        
			        @Override
			        protected void onPostExecute(APIResponse data){
			        	String json = data.getTextData();
			        	if(data.isError()){
			        		callback.onError(data.getError(), "");
			        		return;
			        	}
			        	if(json.length() < 1){
			        		callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		return;
			        	}
			        	try{
			        		JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatus(res,callback)){
			        	
								List<Friend> friends = new ArrayList<Friend>();

								JSONArray list = res.getJSONArray("friends");
				       			 
								LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
								SyncedUciDBHelper udb = new SyncedUciDBHelper(HttpAPIAccessor.this.context);

				              
				                for(int i=0;i<list.length();i++){
				                	JSONObject obj = list.getJSONObject(i);
				                	Uci uci = new Uci(obj.getString("uci"));
				                	String name = obj.getString("displayName");
									Log.d("Calrinex" ,uci.toString()+" "+name);
				                	
				                	// Ids arrive as JSON integers and are kept as strings, the key
				                	// form used by every id map here.
				                	String id = String.valueOf(obj.getInt("calrinexId"));
				                	cacheCalrinexIds.put(uci, id);
				                    cacheUcis.put(id, uci);
				                    String option = obj.getString("option");
									boolean isSelf = id.equals(getCalrinexId());

									Friend f = HttpAPIAccessor.this.getFriendFromJson(udb, uci, name, isSelf);
									
									// A positive timestamp goes both on the Friend and into the
									// shared map that names icon cache files.
									long lastIconUpdatedAt = obj.getLong("lastIconUpdatedAt");
				                	if(0 < lastIconUpdatedAt){
				                		f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
				                		HttpAPIAccessor.this.cacheIconLastUpdated.put(id,new Date(lastIconUpdatedAt));
				                	}
				                	
				                	f.setOption(option);
				                	f.setCalrinexId(id);
									f.setUsingApp(obj.getBoolean("usingApp"));
				                	
				                	friends.add(f);
				                }
				                udb.close();


								//フレンド数が増えていた場合ローカルに保存しておく
								if(friends.size() > db.getFriendCount()){
									// The count only grows here. For example, 5 stored and 7
									// fetched gives 7, while 3 fetched leaves 5; decreases are
									// handled at login.
									db.setFriendCount(friends.size());
								}

								cachedFriends = friends;
								callback.onSuccess(friends);
							}
			        	}catch(JSONException e){
                            Log.d("Calrinex", "parse failed: "+e.toString());
			        		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	}
			        }
			    };
			    task.execute();
			}
		});
	}

	/**
	 * Fetches the ranking of the given type. checkAuth throws first when there is no login, and
	 * then a resend of any pending score is started before this request. On success the period's
	 * end time is parsed, the ranking replaces cachedRanking, and the stored friend count can
	 * grow.
	 */
	@Override
	public void asyncFetchRanking(final String type, final OnFetchRankingCallback callback) {
		checkAuth();
		this.asyncSendScoreIfUnSent();

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				    @Override
				    protected APIResponse doInBackground(String... params) {
				    	return API.fetchRanking(type, getAccessToken());
				    }
				    
				    @Override
				    protected void onPostExecute(APIResponse data){
				    	String json = data.getTextData();
				    	if(data.isError()){
				    		callback.onError(data.getError(), "");
				    		return;
				    	}
				    	if(json.length() < 1){
				    		callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		return;
				    	}
				    	try{
				    		JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatus(res,callback)){
								Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
								ArrayList<RankingItem> rankings = extractRanking(res,false);
								cachedRanking = rankings;

								//フレンド数が増えていた場合ローカルに保存しておく
								LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
								// The list includes the user's own entry, so 6 entries mean 5
								// friends.
								int friendsCount = rankings.size() - 1; //自分も含まれでいるので-1
								if(friendsCount > db.getFriendCount()){
									db.setFriendCount(friendsCount);
								}
								callback.onSuccess( rankings,currentRankingTimeLimit);
							}
				    	}catch(JSONException e){
				    		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	} catch (ParseException e) {
                            // A malformed end time is reported as ServerFailed, while a JSON
                            // problem is reported as ServerTooBusy.
                            Log.d("Calrinex" ,"corrupt response");
				    		callback.onError(CalrinexError.ServerFailed, "corrupt response");
						}
				    }
				};
				task.execute();
			}
		});
	}
	
	/**
	 * Fetches the ranking for one stage. It passes null as the end time and leaves cachedRanking
	 * and the friend count untouched.
	 */
	@Override
	public void asyncFetchRankingStage(final String stage,
			final OnFetchRankingCallback callback) {
		checkAuth();
		this.asyncSendScoreIfUnSent();

		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				    @Override
				    protected APIResponse doInBackground(String... params) {
				    	return API.fetchRankingStage(stage, getAccessToken());
				    }
				    
				    @Override
				    protected void onPostExecute(APIResponse data){
				    	String json = data.getTextData();
				    	if(data.isError()){
				    		callback.onError(data.getError(), "");
				    		return;
				    	}
				    	if(json.length() < 1){
				    		callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		return;
				    	}
				    	try{
				    		JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatus(res,callback)){
								ArrayList<RankingItem> rankings = extractRanking(res,false);
								callback.onSuccess( rankings,null);
							}
				    	}catch(JSONException e){
				    		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	}
				    }
				};
				task.execute();
			}
		});
	}

	/**
	 * Fetches a stage ranking within a given period. The end time is parsed and cachedRanking is
	 * replaced, but the friend count is not updated, and both kinds of parse error report
	 * ServerTooBusy.
	 */
	@Override
	public void asyncFetchRankingPeriodAndStage(final String rankingTypePeriod, final String stage,
				final OnFetchRankingCallback callback) {
		checkAuth();
		asyncSendScoreIfUnSent();

		((Activity)context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.fetchRankingStage(stage,rankingTypePeriod,getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
								ArrayList<RankingItem> rankings = extractRanking(res,false);
								cachedRanking = rankings;
								callback.onSuccess( rankings,currentRankingTimeLimit);
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						} catch (ParseException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}
	
	
	/**
	 * Shorthand for the "current" ranking type.
	 */
	@Override
	public void asyncFetchRanking(OnFetchRankingCallback callback) {
		checkAuth();
		asyncFetchRanking("current",callback);
	}
	
	/**
	 * Sends a score with an empty stage.
	 */
	@Override
	public void asyncSendScore(final int score, final String jsonStr, final OnSendScoreCallback callback) {
		this.asyncSendScoreWithStage(score, "", jsonStr, callback);
	}

	/**
	 * Sends a score for a stage along with extra JSON text. checkAuth throws on the caller's
	 * thread before anything is queued. On an "ok" status the pending unsent score is cleared, the
	 * send time is recorded, and an alarm is set for the ranking end time before the ranking is
	 * passed on.
	 */
	@Override
	public void asyncSendScoreWithStage(final int score,final String stage,final  String jsonStr, final OnSendScoreCallback callback) {
        checkAuth();
						
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
		              @Override
		              protected APIResponse doInBackground(String... params) {
		            	  // With a server public key from login or registration, the score is
		            	  // RSA-encrypted. Otherwise it is encrypted with AESCipher under the
		            	  // calrinex id. The enc value tells the server which of the two was used.
		            	  byte[] publicKey = getPublicKey();
		            	  String enc;
		            	  String code;
		            	  if(publicKey == null){
			            	  enc = "aes";
		            		  code = AESCipher.encrypt(getCalrinexId(),String.valueOf(score));
		            	  } else {
	            			  enc = "rsa";
	            			  code = RSACipher.encrypt(publicKey,String.valueOf(score));
	            		  }

		            	  // Sends both the plain score and its encrypted form, together with the
		            	  // enc label, the stage and the JSON text.
		            	  return API.sendScore(score,code,stage,jsonStr,enc,getAccessToken());
		              }

		              @Override
		              protected void onPostExecute(APIResponse data){
		            	  String json = data.getTextData();
		            	  if(data.isError()){
		            		  callback.onError(data.getError(), "");
		            		  return;
		            	  }
		            	  if(json.length() < 1){
		            		  callback.onError(CalrinexError.ServerTooBusy, "no response");
		            		  return;
		            	  }
		            	  try{
		            		  JSONObject res = new JSONObject(json);
		            		  if(checkStatus(res,callback)){
		            			  LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
				            	  // Cleared as soon as the status is ok, before the ranking and
				            	  // its end time are parsed.
				            	  db.setUnSentScore(null); //前回の未送信分があっても今回の送信で帳消しにされる

								  Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
								  ArrayList<RankingItem> rankings = extractRanking(res,false);

				            	  // Stored as the current device time.
				            	  db.setLastSendSentScoreTime(new Date());

				            	  //AlarmManagerにランキング終了時刻に通知がいくようアラームを追加
				            	  AlarmReciever.addRankingAlarm(context,currentRankingTimeLimit,"ranking");

				            	  callback.onSuccess( rankings,currentRankingTimeLimit);
		            		  }
		            	  }catch(JSONException e){
		            		  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		            	  } catch (ParseException e) {
                              Log.d("Calrinex" ,"corrupt response");
		            		  callback.onError(CalrinexError.ServerFailed, "corrupt response");
						}
		              }
				};
		
				task.execute();	
			}
		});
		
	}

	/**
	 * Fetches friends' last scores for a stage from the "scores" array, including each friend's
	 * comment. A resend of any pending score starts first, and no end time is reported.
	 */
	@Override
	public void asyncFetchRankingLastScores(final String stage,
			final OnFetchRankingCallback callback) {
		checkAuth();
		this.asyncSendScoreIfUnSent();
		
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.friendLastScores(stage, getAccessToken());
					    }
					    
					    @Override
					    protected void onPostExecute(APIResponse data){
					    	String json = data.getTextData();
					    	if(data.isError()){
					    		callback.onError(data.getError(), "");
					    		return;
					    	}
					    	if(json.length() < 1){
					    		callback.onError(CalrinexError.ServerTooBusy, "no response");
					    		return;
					    	}
					    	try{
					    		JSONObject res = new JSONObject(json);
								if(HttpAPIAccessor.this.checkStatus(res,callback)){
									ArrayList<RankingItem> rankings = extractRanking(res,true);
									callback.onSuccess( rankings,null);
								}
					    	}catch(JSONException e){
                                Log.d("Calrinex" ,e.getMessage());
					    		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
					    	}
					    }
				};
				task.execute();
			}
		});
	}

	/**
	 * Attaches a comment to the user's last score on a stage. No checkAuth runs, so the request
	 * goes out with whatever token is stored.
	 */
	@Override
	public void asyncAddCommentToLastScore(final String stage,final String comment,final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.addCommentToLastScore(comment, stage, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatus(res,callback)){
								callback.onSuccess();
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}


    /**
     * Static, so it is shared by all instances. asyncRegister writes it in the background and
     * reads it in onPostExecute.
     */
    private static String regId_;

	/**
	 * Sends a new display name. The callback gets no data beyond success.
	 */
	@Override
	public void asyncUpdateDisplayName(final String displayName,final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
		 		AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
		         @Override
		         protected APIResponse doInBackground(String... params) {
		        	 return API.updateDisplayName(displayName,getAccessToken());
		         }
		         
		         @Override
		         protected void onPostExecute(APIResponse data){
		        	 String json = data.getTextData();
		        	 if(data.isError()){
		        		 callback.onError(data.getError(), "");
		        		 return;
		        	 }
		        	 if(json.length() < 1){
		        		 callback.onError(CalrinexError.ServerTooBusy, "no response");
		        		 return;
		        	 }
		        	 try{
		        		 JSONObject res = new JSONObject(json);
		        		 if(checkStatus(res,callback)){
		        			 callback.onSuccess();
		        		 }
		        	 }catch(JSONException e){
		        		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		        	 }
		         }
		     };
		     task.execute();
			}
		});
	}

    /**
     * Uploads a new icon. After an "ok" status, the own icon file stored under the old timestamp
     * is deleted and the timestamp is removed. The next asyncFetchIcon for the own id then asks
     * the server and caches the icon under a fresh time.
     */
    @Override
	public void asyncUpdateIcon(final Bitmap icon,final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.updateIcon(icon,getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(HttpAPIAccessor.this.checkStatus(res,callback)){
								Date date = cacheIconLastUpdated.get(getCalrinexId());
								if(date != null){
									// Own icon files use the key "icon" plus the id, the same key
									// asyncFetchIcon uses.
									HttpAPIAccessor.this.removeCachedImage("icon"+getCalrinexId(),date.getTime());
								}
								// The timestamp is removed only after the delete, because the
								// delete needs the old time to build the file name.
								cacheIconLastUpdated.remove(getCalrinexId());
								callback.onSuccess();
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}
	
	/**
	 * Returns the in-memory id, reloading it from LocalDB while it is null or empty. It stays null
	 * when no id has been stored.
	 */
	@Override
	public String getCalrinexId(){
		if(calrinexId == null || calrinexId.length() < 1){
			LocalDB db = new LocalDB(context);
			calrinexId = db.getCalrinexId();
            if(calrinexId != null){
                Log.d("Calrinex", "loaded id:" + calrinexId);
            }
		}
		return calrinexId;
	}
	
	/**
	 * True only when both a token and an id are found in memory or in LocalDB. checkAuth relies on
	 * this check.
	 */
	@Override
	public boolean isLoggedinMember(){
		return this.getAccessToken() != null && this.getCalrinexId() != null;		
	}

	/**
	 * Returns the list from the last friend fetch, which is empty before any fetch.
	 */
	@Override
	public List<Friend> getFriendsCached() {
		return cachedFriends;
	}

	/**
	 * Returns the list from the last ranking or period-and-stage fetch, which is empty before any
	 * fetch.
	 */
	@Override
	public List<RankingItem> getRankingCached() {
		return cachedRanking;
	}
	/**
	 * Throws IllegalStateException on the calling thread, before any task is queued, when either
	 * the access token or the calrinex id is missing. Methods calling it cannot be used until a
	 * login or registration has stored both.
	 */
	private void checkAuth(){
		if(!this.isLoggedinMember()) throw new IllegalStateException("no auth");
	}
	
	/**
	 * Builds a RelatedApp from one "app" item: its id, Android package and class names, usage
	 * flag, and the friends listed for it. Friend icon timestamps are set on each Friend only; the
	 * shared timestamp map is not updated here.
	 */
	private RelatedApp parseRelatedApp(JSONObject obj) throws JSONException{
		RelatedApp item = new RelatedApp();
		item.setAppId(obj.getString("id"));
		item.setPackageName(obj.getString("androidPackageName"));
		item.setClassName(obj.getString("androidClassName"));
		item.setUsing(obj.getBoolean("isUsing"));
		item.setUrl(item.getUrl());
		
		List<Friend> friends = new ArrayList<Friend>();
		JSONArray friendRes = obj.getJSONArray("friends");
		SyncedUciDBHelper udb = new SyncedUciDBHelper(this.context);
		
		for(int k=0;k<friendRes.length();k++){
			JSONObject friendObj = friendRes.getJSONObject(k);
			
			String id = String.valueOf(friendObj.getInt("calrinexId"));
			Uci uci = new Uci(friendObj.getString("uci"));
			String name = friendObj.getString("displayName");
			
			long lastIconUpdatedAt = friendObj.getLong("lastIconUpdatedAt");
			
			Friend f = this.getFriendFromJson(udb, uci, name, id.equals(this.getCalrinexId()));
        	if(0 < lastIconUpdatedAt){
        		f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
        	}
			f.setCalrinexId(id);
			
			friends.add(f);
		}
		item.setFriends(friends);
		return item;
	}
	
	
	/**
	 * Loads a banner image from the file cache when a file exists under the current related-items
	 * expiry, and otherwise from the network. A decoded image reaches the callback keyed by its
	 * URL, and network bytes that are not cached yet are written to disk on a separate thread. Any
	 * exception while handling the result is logged, and the callback is not called.
	 */
	@Override
	public void asyncFetchBanner(final String url,final OnFetchImageCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				    	  APIResponse response = null;
				          try{
					    	  // The cache is checked here and again after decoding, so a file
					    	  // already written is not saved a second time.
					    	  if(HttpAPIAccessor.this.existsCachedImageRelatedItem(url)){
					    		  response = new APIResponse(HttpAPIAccessor.this.getCachedImageRelatedItem(url));
					    	  } else {
				        	  	response = API.fetchBanner(url,getAccessToken());
					    	  }						
				          }catch(Exception e){
                              // A failure in the cache or the network becomes a ServerTooBusy
                              // response instead of escaping the worker thread.
                              Log.e("Calrinex" ,e.getMessage() , e);
				        	  response = new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
				          }
				          return response;
				      }

				      @Override
				      protected void onPostExecute(APIResponse data){
				    	  try{
				    		  final byte[] img = data.getBinaryData();
				    		  if(data.isError()){
				    			  callback.onError(data.getError(), "");
				    			  return;
				    		  }
				    		  // This also covers a cache file that failed to load, which
				    		  // getCachedImage returns as zero bytes.
				    		  if(img == null || img.length < 1){
				    			  //Tokenが無いのに権限のあるURLを叩いたりした場合はここに来る
				    			  callback.onError(CalrinexError.ObjectNotFound, "no response");
				    			  return;
				    		  }
				    	  
				    		  // BitmapFactory returns null for bytes it cannot decode, and that is
				    		  // reported as a corrupt response.
				    		  Bitmap icon = BitmapFactory.decodeByteArray(img, 0, img.length);
				    		  if(icon == null){
				    			  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    		  } else {
				    			  //キャッシュ済みかチェックする
					    		  if(!HttpAPIAccessor.this.existsCachedImageRelatedItem(url)){
					    			  //バイナリを別スレッドでストレージに保存しておく
					    			  new Thread(new Runnable(){
					    				  public void run(){
					    					  HttpAPIAccessor.this.saveCachedImageRelatedItem(url, img);
					    				  }
					    			  }).start();
					    		  }
					    		  
				    			  callback.onSuccess(url, icon);
				    		  }
				    	  }catch(Exception e){
                              Log.e("Calrinex" ,e.getMessage() , e);
				    	  }
				      }
				 };
				 task.execute();
			}
		});
	}
	
    //キャッシュ管理
    private boolean existsCachedImageRelatedItem(String url){
		// Related-item files are named with the current related-items expiry, so once a new expiry
		// is stored every older file stops matching.
		LocalDB db = new LocalDB(this.context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		return this.existsCachedImage(url,expire);
	}

	/**
	 * Looks for the file that getCacheName names for this key and timestamp.
	 */
	private boolean existsCachedImage(String url,long expire){
    	String name = this.getCacheName(url, expire);
    	FileCahce cache = new FileCahce(context);
    	return cache.exists(name);
	}
	
	private void saveCachedImageRelatedItem(String url,byte[] data){
		LocalDB db = new LocalDB(this.context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		saveCachedImage(url,data,expire);
	}

	/**
	 * A write failure is only logged; the caller goes on, and later lookups simply miss.
	 */
	private void saveCachedImage(String url,byte[] data,long expire){
    	try {
    		String name = this.getCacheName(url, expire);
    		FileCahce cache = new FileCahce(context);
    		cache.save(name,data);
		} catch (IOException e) {
            Log.e("Calrinex", e.toString(), e);
		}
	}
	
	private byte[] getCachedImageRelatedItem(String url){
		LocalDB db = new LocalDB(this.context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		return this.getCachedImage(url,expire);		
	}

	/**
	 * A read failure is logged and returns an empty array.
	 */
	private byte[] getCachedImage(String url,long expire){
		byte[] bytes;
    	try {
    		String name = this.getCacheName(url, expire);
    		FileCahce cache = new FileCahce(context);
    		bytes = cache.load(name);
		} catch (IOException e) {
            Log.e("Calrinex", e.toString(), e);
			bytes = new byte[0];
		}
    	return bytes;
	}
	
	/**
	 * Deletes the file named from the same key and timestamp that were used when saving.
	 */
	private void removeCachedImage(String url,long expire){
		String name = this.getCacheName(url, expire);
		FileCahce cache = new FileCahce(context);
		cache.delete(name);
	}
	
	/**
	 * Joins the UTF-8 URL-encoded key and the timestamp with an underscore. For example, key
	 * "icon42" with time 1000 gives "icon42_1000", and any '/' in a URL becomes %2F. UTF-8 is
	 * always supported, so the catch only wraps the checked exception.
	 */
	private String getCacheName(String url,long expire){
    	try {
			return URLEncoder.encode(url,"UTF-8")+"_"+expire;
		} catch (UnsupportedEncodingException e) {
            Log.e("Calrinex", e.getMessage(), e);
            throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns related items. While the current time is before the stored expiry, the JSON kept in
	 * LocalDB is used; otherwise the server is asked for this package. After an "ok" status, the
	 * JSON and its "nextUpdateAt" are stored again, and each entry of "items" is parsed into a
	 * RelatedItem.
	 */
	@Override
	public void asyncFetchRelatedItems(final OnFetchRelatedItemsCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				    	  LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
				    	  String data = db.getCachedRelatedItems();
				    	  // For example, with an expiry one hour away the stored JSON is used.
				    	  // Once the expiry has passed, or nothing is stored, the server is asked.
				    	  return data != null && System.currentTimeMillis() < db.getCachedRelatedItemsExpired().getTime() ?
				    			  new APIResponse(data) : API.fetchRelatedItems(context.getPackageName(),getAccessToken());
				      }

				      @Override
				      protected void onPostExecute(APIResponse data){
				    	  String json = data.getTextData();
				    	  if(data.isError()){
				    		  callback.onError(data.getError(), "");
				    		  return;
				    	  }
				    	  if(json.length() < 1){
				    		  callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		  return;
				    	  }
				    	  try{
				    		  JSONObject res = new JSONObject(json);
				    		  if(HttpAPIAccessor.this.checkStatus(res,callback)){
				    			  //次のリクエストを考慮しキャッシュを保存しておく
				    			  LocalDB db = new LocalDB(HttpAPIAccessor.this.context);
				    			  db.setCachedRelatedItems(json);
					    		  // The new expiry also renames the banner cache files, since
					    		  // existsCachedImageRelatedItem builds the file names from it.
					    		  db.setCachedRelatedItemsExpired(res.getLong("nextUpdateAt"));
				    			  
				    			  JSONArray list = res.getJSONArray("items");
				    			  
				    			  List<RelatedItem> items = new ArrayList<RelatedItem>();
				    			  
						          for(int i=0;i<list.length();i++){
						            JSONObject obj = list.getJSONObject(i);
						            
						            String type = obj.getString("type");
						            RelatedItem item;
						            // "app" items get banner URLs built from Config's base plus
						            // the app id and "/landscape" or "/portrait", with the same
						            // URL for both resolutions. Other types read their URLs and
						            // link from the item itself.
						            if(type.equals("app")){
						            	//appの場合はバナーURLを自前で組み立てる
						            	item = HttpAPIAccessor.this.parseRelatedApp(obj);
						            	
						            	RelatedApp app = (RelatedApp)item;
						            	String landscape = Config.urlFetchAppBanner()+"/"+app.getAppId()+"/landscape";
						            	item.setBannerUrlLandscape(landscape);
						            	item.setBannerUrlLandscapeHightResolution(landscape);
						            	String portrait = Config.urlFetchAppBanner()+"/"+app.getAppId()+"/portrait";
						            	item.setBannerUrlPortrait(portrait);
						            	item.setBannerUrlPortraitHightResolution(portrait);
						            } else {
							            item = RelatedItem.factoryFromType(type);
							            // Non-app types need the "bannerUrl" and
							            // "bannerUrlHighResolution" objects. A missing one aborts
							            // the whole list as a corrupt response.
							            JSONObject banner = obj.getJSONObject("bannerUrl");
							            item.setBannerUrlLandscape(banner.getString("landscape"));
						            	item.setBannerUrlPortrait(banner.getString("portrait"));
							            JSONObject bannerHigh = obj.getJSONObject("bannerUrlHighResolution");
							            item.setBannerUrlLandscapeHightResolution(bannerHigh.getString("landscape"));
						            	item.setBannerUrlPortraitHightResolution(bannerHigh.getString("portrait"));
						            	item.setUrl(obj.getString("url"));
						            }
						            
						            // These fields are shared by all item types. The two show
						            // times are millisecond timestamps.
						            item.setPosition(obj.getInt("position"));
						            item.setSizeType(obj.getInt("size"));
						            item.setShowUntil(new Date(obj.getLong("showUntil")));
						            item.setShowAsNewUntil(new Date(obj.getLong("showAsNewUntil")));
						            
						            items.add(item);
						          }
						          callback.onSuccess(items);
				    		  }
				    	  }catch(JSONException e){
                              Log.d("Calrinex", "rec parse failed: "+e.toString());
				    		  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	  }
				      }
				 };
				 task.execute();
			}
		});
	}
	
	/**
	 * Fetches an app banner by id and aspect straight from the server, with no file cache. A
	 * decoded image is kept in cacheAppBanners and passed on keyed by id.
	 */
	@Override
	public void asyncFetchAppBanner(final String id,final String aspect,final OnFetchImageCallback callback) {
				((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				        return API.fetchAppBanner(id,aspect,getAccessToken());
				      }
				      @Override
				      protected void onPostExecute(APIResponse data){
			    			  final byte[] img = data.getBinaryData();
		    			  if(data.isError()){
		    				  callback.onError(data.getError(), "");
		    				  return;
		    			  }
		    			  if(img == null || img.length < 1){
		    				  //Tokenが無いのに権限のあるURLを叩いたりした場合はここに来る
		    				  callback.onError(CalrinexError.ObjectNotFound, "no response");
		    				  return;
		    			  }
				    	  
		    			  Bitmap icon = BitmapFactory.decodeByteArray(img, 0, img.length);
		    			  if(icon == null){
		    				  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		    			  } else {
				          	  // Replaces any earlier bitmap stored for the same id.
				          	  cacheAppBanners.put(String.valueOf(id), icon);
		    				  callback.onSuccess(String.valueOf(id), icon);
		    			  }
				      }
				 };
				 task.execute();
			}
		});
	}

	
	/**
	 * Loads a user's icon by one of three routes. With a known timestamp and an existing file, the
	 * file is read. With no timestamp for another user, the Facebook or Twitter picture is fetched
	 * through asyncFetchBanner when cacheUcis holds a uci of that kind. In every other case the
	 * server is asked, and a non-empty reply is cached under the timestamp.
	 */
	@Override
	public void asyncFetchIcon(final String calrinexId,final OnFetchImageCallback callback) {
		// The timestamp is read on the caller's thread before the task runs, and the file lookup
		// below uses this captured value.
		final Date lastUpdated = this.cacheIconLastUpdated.get(calrinexId);
		final String cacheUrl = "icon"+calrinexId;
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				    	APIResponse res;
				    	// The file must still exist. A known timestamp whose file was removed
				    	// falls through to the server route.
				    	if(lastUpdated != null && HttpAPIAccessor.this.existsCachedImage(cacheUrl,lastUpdated.getTime())){
				    		//キャッシュファイルから取得する
							res = new APIResponse(HttpAPIAccessor.this.getCachedImage(cacheUrl,lastUpdated.getTime()));
				    	} else if(!HttpAPIAccessor.this.cacheIconLastUpdated.containsKey(calrinexId) && 
						!calrinexId.equals(HttpAPIAccessor.this.getCalrinexId())){
							//playgieにアイコンが無い他人はFacebookまたはTwitterのアイコンを取得する
							Uci u = HttpAPIAccessor.this.cacheUcis.get(calrinexId);
							// The uci comes from cacheUcis, which friend, ranking, login and
							// binding responses fill. When no uci is recorded for the id, the
							// result is ObjectNotFound.
							if(u != null && u.isFacebook()){
								String url = Calrinex.getFacebookFriendPictureUrl(u);
								if(url == null){
									res = new APIResponse(CalrinexError.ObjectNotFound, "");
								} else {
                                    Log.d("Calrinex" , "asyncFetchIcon fetch from facebook->:"+calrinexId);
									// asyncFetchBanner reports to the same callback, keyed by the
									// picture URL rather than the calrinex id, and caches the
									// picture under the related-items expiry.
									HttpAPIAccessor.this.asyncFetchBanner(url,callback);
									//成否の情報はasyncFetchBannerのcallbackに任せる
									res = new APIResponse(CalrinexError.None,"");
								}
							} else if(u != null && u.isTwitter()){
								String url = Calrinex.getTwitterFriendPictureUrl(u);
								if(url == null){
									res = new APIResponse(CalrinexError.ObjectNotFound, "");
								} else {
                                    Log.d("Calrinex", "asyncFetchIcon fetch from twitter->:" + calrinexId);
									HttpAPIAccessor.this.asyncFetchBanner(url,callback);
									//成否の情報はasyncFetchBannerのcallbackに任せる
									res = new APIResponse(CalrinexError.None,"");
								}
							} else {
								// Another user with no icon timestamp and no known social uci has
								// no picture to fetch.
								res = new APIResponse(CalrinexError.ObjectNotFound, "");
							}
				    	} else {
                            // Reached for the own id when no cached file is found, and for any
                            // user whose timestamp is known but whose file is missing.
                            Log.d("Calrinex", "asyncFetchIcon http start->:" + calrinexId);
							//storeからとってくる
							res = API.fetchIcon(calrinexId,getAccessToken());
							
							byte[] data = res.getBinaryData();
							//正常にデータが返ってきた場合はストレージに保存
							if(!res.isError() && data != null && data.length > 0){
								// Without a server timestamp, for example after asyncUpdateIcon
								// removed it, the current time is recorded, so the next call finds
								// the file under that time.
								if(lastUpdated == null){
									HttpAPIAccessor.this.cacheIconLastUpdated.put(calrinexId,new Date());
								}
								// The file name uses the timestamp held in the map, whether it
								// came from the server or was just set.
								HttpAPIAccessor.this.saveCachedImage(cacheUrl, data, HttpAPIAccessor.this.cacheIconLastUpdated.get(calrinexId).getTime());
							}
				    	}
				        return res;
				      }
				      @Override
				      protected void onPostExecute(APIResponse data){
				    	  // A None error with no binary data marks the hand-off to
				    	  // asyncFetchBanner. Nothing is reported here, since that call answers
				    	  // the callback.
				    	  if(data.getError() != CalrinexError.None || data.getBinaryData() != null){
				    		  final byte[] img = data.getBinaryData();
	
				    		  if(data.isError()){
				    			  callback.onError(data.getError(), "");
				    			  //このエラーはURLが無効だった場合等
				    			  return;
				    		  }
				    		  if(img == null || img.length < 1){
				    			  //Tokenが無いのに権限のあるURLを叩いたりした場合はここに来る
				    			  callback.onError(CalrinexError.ObjectNotFound, "no response");
				    			  return;
				    		  }
				    	  
				    		  Bitmap icon = BitmapFactory.decodeByteArray(img, 0, img.length);
				    		  if(icon == null){
				    			  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    		  } else {
				    			  callback.onSuccess(calrinexId,icon);
				    		  }
				    	  }
				      }
				 };
				 task.execute();
			}
		});
	}
	
	
	/**
	 * Fetches icons for many ids in one request. A ServerErrorException becomes ServerTooBusy, and
	 * the binary reply is split by parseIdBinaryMap; a malformed reply is reported as a corrupt
	 * response.
	 */
	@Override
	public void asyncFetchAllIcons(final List<String> calrinexIds,
			final OnFetchAllIconsCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				    	  APIResponse res;
				    	  try {
							res = API.fetchAllIcons(calrinexIds,getAccessToken());
						} catch (ServerErrorException e) {
							res = new APIResponse(CalrinexError.ServerTooBusy, "");
						}
				        return res;
				      }
				    
				      @Override
				      protected void onPostExecute(APIResponse data){
			    			  final byte[] img = data.getBinaryData();
	
			    			  if(data.isError()){
			    				  callback.onError(data.getError(), "");
			    				  return;
			    			  }
			    			  if(img == null || img.length < 1){
			    				  callback.onError(CalrinexError.ObjectNotFound, "no response");
			    				  return;
			    			  }
			    			  try {
			    				  Map<String, Bitmap> map = HttpAPIAccessor.this.parseIdBinaryMap(img);
								  callback.onSuccess(map);
							} catch (IOException e) {
			    				callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
							}
				      }
				 };
				 task.execute();
			}
		});
	}

	//件数、(id、サイズ、画像データ)の繰り返しを読み、lastIconUpdatedAtが分かるものはキャッシュに保存する
	private Map<String,Bitmap> parseIdBinaryMap(byte[] data) throws IOException{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		
		Map<String,Bitmap> map = new HashMap<String,Bitmap>();

		// Each entry needs at least 8 bytes for its id and size. So with 100 bytes left after the
		// count, at most 12 entries are accepted, and a negative count also fails.
		int count = this.readInt(bis);
		//各要素はidとサイズで最低8バイトを持つ
		if(count < 0 || count > bis.available() / 8){
			throw new IOException("invalid count: " + count);
		}

		for(int i=0;i<count;i++){
			String id = String.valueOf(this.readInt(bis));
			int size = this.readInt(bis);
			Bitmap icon;
			// A size beyond the remaining bytes aborts the whole parse. A size of zero, or a
			// negative one, gives a null Bitmap for that id.
			if(size > bis.available()){
				throw new IOException("invalid size: " + size);
			}
			if(size > 0){
				byte[] imgData = new byte[size];
				bis.read(imgData);
				icon = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				// Only icons whose timestamp is already known are written to the file cache, under
				// that timestamp.
				Date last = this.cacheIconLastUpdated.get(id);
				if(last != null){
					this.saveCachedImage("icon"+id,imgData,last.getTime());
				}
			} else {
				icon = null;
			}
			map.put(id, icon);
		}
		
		return map;
	}

	//リトルエンディアンの4バイト整数を読む
	private int readInt(ByteArrayInputStream bis){
		// Builds the value from the low byte up, so the bytes 2A 00 00 00 give 42 and 00 01 00 00
		// give 256.
		int base = 0;
		for(int i=0;i<4;i++){
			int r = bis.read() & 0xff;
			base += (r << (i*8));
		}
		return base;
	}


	/**
	 * Looks up one user's display name and passes it back with the requested id.
	 */
	@Override
	public void asyncFetchDisplayName(final String calrinexId, final OnFetchDisplayNameCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				     @Override
				     protected APIResponse doInBackground(String... params) {
				    	 return API.fetchDisplayName(calrinexId, getAccessToken());
				     }

				     @Override
				     protected void onPostExecute(APIResponse data){
				    	 String json = data.getTextData();
				    	 if(data.isError()){
				    		 callback.onError(data.getError(), "");
				    		 return;
				    	 }
				    	 if(json.length() < 1){
				    		 callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		 return;
				    	 }
				    	 try{
				    		 JSONObject res = new JSONObject(json);
				    		 if(HttpAPIAccessor.this.checkStatus(res,callback)){
				    			 String displayName = res.getString("displayName");
				    			 callback.onSuccess(calrinexId, displayName);
				    		 }
				    	 }catch(JSONException e){
				    		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	 }
				     }
				};
				task.execute();
			}
		});
	}

	/**
	 * Fetches received presents. Each entry's id, category, content and send time are copied, and
	 * its sender becomes a Friend. For senders whose id is not 0, the icon timestamp also goes
	 * into the shared map.
	 */
	@Override
	public void asyncFetchPresents(final OnFetchPresentsCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				     @Override
				     protected APIResponse doInBackground(String... params) {
				    	 return API.presents(getAccessToken());
				     }
				    
				     @Override
				     protected void onPostExecute(APIResponse data){
				    	 String json = data.getTextData();
				    	 if(data.isError()){
				    		 callback.onError(data.getError(), "");
				    		 return;
				    	 }
				    	 if(json.length() < 1){
				    		 callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		 return;
				    	 }
				    	try{
				    		JSONObject res = new JSONObject(json);
				    		if(HttpAPIAccessor.this.checkStatus(res,callback)){
				    		 
				        		ArrayList<Present> presents = new ArrayList<Present>();
				            
				            	JSONArray list = res.getJSONArray("presents");
				       		    SyncedUciDBHelper udb = new SyncedUciDBHelper(HttpAPIAccessor.this.context);
				              
				                for(int i=0;i<list.length();i++){
				                	Present item = new Present();
				                	
				                	JSONObject obj = list.getJSONObject(i);
				                	item.setId(obj.getString("id"));
				                	item.setCategory(obj.getString("category"));
				                	item.setContent(obj.getString("content"));
				                	// A millisecond timestamp.
				                	item.setSentAt(new Date(obj.getLong("presentAt")));
				                	JSONObject friendRes = obj.getJSONObject("friend");
				                	String userId = String.valueOf(friendRes.getInt("calrinexId"));
				                	String name = friendRes.getString("displayName");
				                	
				                	Friend f;
				                	// A sender with calrinex id 0 is read without uci or icon
				                	// fields. Only its name is kept.
				                	if(!userId.equals("0")){
					                	Uci uci = new Uci(friendRes.getString("uci"));
					                
					                	long lastIconUpdatedAt = friendRes.getLong("lastIconUpdatedAt");
					                	
					                	f = HttpAPIAccessor.this.getFriendFromJson(udb, uci, name,userId.equals(HttpAPIAccessor.this.getCalrinexId()));
					                	
					                	if(0 < lastIconUpdatedAt){
						                	HttpAPIAccessor.this.cacheIconLastUpdated.put(userId,new Date(lastIconUpdatedAt));
					                		f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
					                	}
				                	} else {
				                		f = new Friend();
				                		f.setDisplayName(name);
				                	}
				                	f.setCalrinexId(userId);
				                	item.setSentFrom(f);
                                    presents.add(item);
                                }
                                callback.onSuccess(presents);
                        	}
                    	} catch(JSONException e){
                    		callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
                    	}
				     }
				 };
				 task.execute();
			}
		});
	}
	
	/**
	 * Sends a present to another user with a category, content and template text.
	 */
	@Override
	public void asyncSendPresent(final String toUserId, final String category, final String content,
			final String tmpl, final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				      @Override
				      protected APIResponse doInBackground(String... params) {
				    	  // A present to one's own id is not requested; onPostExecute reports it.
				    	  if(toUserId.equals(getCalrinexId())) {
				    		  return null;
				    	  }
				    	  return API.sendPresent(toUserId, category,content, tmpl, getAccessToken());
				      }

				      @Override
				      protected void onPostExecute(APIResponse data){
				    	  // A null response comes only from the self check in doInBackground.
				    	  if(data == null && toUserId.equals(getCalrinexId())) {
				    		  callback.onError(CalrinexError.InvalidAPIParameter, "cannot send present to yourself");
				    		  return;
				    	  }
				    	  
				    	  String json = data.getTextData();	
			        	  if(data.isError()){
			        		  callback.onError(data.getError(), "");
			        		  return;
			        	  }
			        	  if(json.length() < 1){
			        		  callback.onError(CalrinexError.ServerTooBusy, "no response");
			        		  return;
			        	  }
			        	  try{
			        		  JSONObject res = new JSONObject(json);
			        		  if(HttpAPIAccessor.this.checkStatus(res,callback)){
			        			  callback.onSuccess();
			        		  }
			        	  }catch(JSONException e){
			        		  callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
			        	  }
				      }
				    };
				    task.execute();
			}
		});
	}
	
	/**
	 * Marks a present as received. Only success or the mapped error comes back.
	 */
	@Override
	public void asyncReceivePresent(final String presentId, final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				     @Override
				     protected APIResponse doInBackground(String... params) {
				    	 return API.receivePresent(presentId,getAccessToken());
				     }
				     @Override
				     protected void onPostExecute(APIResponse data){
				    	 //presentを消化
				    	 String json = data.getTextData();
				    	 if(data.isError()){
				    		 callback.onError(data.getError(), "");
				    		 return;
				    	 }
				    	 if(json.length() < 1){
				    		 callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		 return;
				    	 }
				    	 try{
				    		 JSONObject res = new JSONObject(json);
				    		 if(HttpAPIAccessor.this.checkStatus(res,callback)){
				    			 callback.onSuccess();
				    		 }
				    	 }catch(JSONException e){
				    		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	 }
				     }
				};
				task.execute();
			}
		});
	}

	/**
	 * Deletes a present, with the same status handling as receiving one.
	 */
	@Override
	public void asyncDeletePresent(final String presentId,
			final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
				     @Override
				     protected APIResponse doInBackground(String... params) {
				    	 return API.deletePresent(presentId,getAccessToken());
				     }
				     @Override
				     protected void onPostExecute(APIResponse data){
				    	 //presentを削除
				    	 String json = data.getTextData();
				    	 if(data.isError()){
				    		 callback.onError(data.getError(), "");
				    		 return;
				    	 }
				    	 if(json.length() < 1){
				    		 callback.onError(CalrinexError.ServerTooBusy, "no response");
				    		 return;
				    	 }
				    	 try{
				    		 JSONObject res = new JSONObject(json);
				    		 if(HttpAPIAccessor.this.checkStatus(res,callback)){
				    			 callback.onSuccess();
				    		 }
				    	 }catch(JSONException e){
				    		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				    	 }
				     }
				};
				task.execute();
			}
		});
	}
	
	
	/**
	 * Asks the server to restore presents. The task is created and executed directly, without
	 * runOnUiThread, so this method must be called on the main thread to meet AsyncTask's rules.
	 */
	@Override
	public void asyncRestorePresents(final SimpleCalrinexCallback callback) {
		AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
		     @Override
		     protected APIResponse doInBackground(String... params) {
		    	 return API.restorePresents(getAccessToken());
		     }
		     @Override
		     protected void onPostExecute(APIResponse data){
		    	 //presentを復元
		    	 String json = data.getTextData();
		    	 if(data.isError()){
		    		 callback.onError(data.getError(), "");
		    		 return;
		    	 }
		    	 if(json.length() < 1){
		    		 callback.onError(CalrinexError.ServerTooBusy, "no response");
		    		 return;
		    	 }
		    	 try{
		    		 JSONObject res = new JSONObject(json);
		    		 if(HttpAPIAccessor.this.checkStatus(res,callback)){
		    			 callback.onSuccess();
		    		 }
		    	 }catch(JSONException e){
		    		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		    	 }
		     }
		};
		task.execute();
	}

	/**
	 * Converts the "ranking" array, or the "scores" array with comments when hasComment is set,
	 * into RankingItems. Each entry's uci and id are recorded in both maps, its icon timestamp is
	 * stored, and the user's own entry is flagged. The name of the nearest named entry before the
	 * own entry is saved in LocalDB as the rival.
	 */
	private ArrayList<RankingItem> extractRanking(JSONObject res,boolean hasComment) throws JSONException{
		ArrayList<RankingItem> rankings = new ArrayList<RankingItem>();
		JSONArray list;
		if(hasComment){
			list = res.getJSONArray("scores");
		} else {
			list = res.getJSONArray("ranking");
		}
		LocalDB db = new LocalDB(this.context);
		SyncedUciDBHelper udb = new SyncedUciDBHelper(this.context);
		
		String rivalName = null;

		for(int i=0;i<list.length();i++){
			RankingItem item = new RankingItem();
			JSONObject obj = list.getJSONObject(i);
			item.setRank(obj.getInt("rank"));
			item.setScore(obj.getInt("score"));
			
			String lastStage = obj.getString("lastStage");

			JSONObject friendRes = obj.getJSONObject("friend");
			Uci uci = new Uci(friendRes.getString("uci"));
			String name = friendRes.getString("displayName");
			String id = String.valueOf(friendRes.getInt("calrinexId"));
			//uciとplaygieIdの対応をキャッシュ
			HttpAPIAccessor.this.cacheCalrinexIds.put(uci,id);
            HttpAPIAccessor.this.cacheUcis.put(id, uci);
		
			long lastIconUpdatedAt = friendRes.getLong("lastIconUpdatedAt");
			String option = friendRes.getString("option");
			
			// Whether the entry is a friend comes from the server, separately from the own-entry
			// flag computed below.
			boolean isFriend = obj.getBoolean("isFriend");
			item.setFriend(isFriend);
			
			if(hasComment){
				item.setComment(friendRes.getString("comment"));
			}
			
			boolean isSelf = id.equals(this.getCalrinexId());
			item.setSelf(isSelf);

			//自分の直前に現れた名前のある相手をライバルとして保存する
			if(isSelf){
				// For example, entries A (named), then B (no name), then the own entry save A.
				// When the own entry comes first, null is saved, and with no own entry nothing is
				// saved.
				db.setRankingRivalName(rivalName);
			}

			Friend f = HttpAPIAccessor.this.getFriendFromJson(udb, uci, name, isSelf);
			// Only a non-empty name replaces the rival candidate, so unnamed entries are skipped.
			if(!isSelf && f.getDisplayName() != null && !f.getDisplayName().equals("")){
				rivalName = f.getDisplayName();
			}

			if(0 < lastIconUpdatedAt){
				f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
				// Also recorded in the shared map, so icon caches for ranking entries use this
				// timestamp.
				cacheIconLastUpdated.put(id,new Date(lastIconUpdatedAt));
			}

			f.setLastStage(lastStage);				
			f.setOption(option);
			f.setCalrinexId(id);				

			item.setUser(f);
			rankings.add(item);
		}
		udb.close();
		return rankings;
	}

	/**
	 * Picks the display name for a Friend. For another user whose uci is not a phone, an empty
	 * server name falls back to the name stored in SyncedUciDBHelper, which may be null. For phone
	 * ucis and the user's own entry, an empty name becomes "" and a present name is kept.
	 */
	private Friend getFriendFromJson(SyncedUciDBHelper udb,Uci uci,String name,boolean isSelf){
		Friend f = new Friend();
		
		//電話番号以外の他人で名前が無い場合はローカルに保存された名前を使う
		if(!uci.isPhone() && !isSelf){
			if(name == null || name.length() < 1){
				name = udb.getDisplayName(uci.toString());
				if(name == null && isSelf){
					name = "";
				}
			}
			f.setDisplayName(name);
		} else if(name == null || name.length() < 1){
			f.setDisplayName("");
		} else {
			f.setDisplayName(name);
		}
		return f;
	}

	private Date extractCurrentRankingTimeLimit(JSONObject res) throws ParseException, JSONException {
		String strDate = res.getString("currentRankingTimeLimit");
		return this.parseStrDate(strDate);
	}
	
	/**
	 * Changes '-' to '/' and parses "yyyy/MM/dd HH:mm:ss" with the US locale in the device's
	 * default time zone, so values with either separator parse. Any other layout throws
	 * ParseException.
	 */
	private Date parseStrDate(String strDate) throws ParseException{
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
		String limit = strDate.replaceAll("-","/"); 
		return df.parse(limit);
	}

	/**
	 * Returns the invite code stored by the last login or registration.
	 */
	@Override
	public String getInviteCode() {
		LocalDB db = new LocalDB(this.context);
		return db.getInviteCode();
	}



	/**
	 * Submits another user's invite code. checkStatus maps replies such as "already invited" and
	 * "own code" to their errors.
	 */
	@Override
	public void asyncRegisterInviteCode(final String code,
			final SimpleCalrinexCallback callback){
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
		 		AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
		         @Override
		         protected APIResponse doInBackground(String... params) {
		        	 return API.inviteUser(code,getAccessToken());
		         }
		         
		         @Override
		         protected void onPostExecute(APIResponse data){
		        	 String json = data.getTextData();
		        	 if(data.isError()){
		        		 callback.onError(data.getError(), "");
		        		 return;
		        	 }
		        	 if(json.length() < 1){
		        		 callback.onError(CalrinexError.ServerTooBusy, "no response");
		        		 return;
		        	 }
		        	 try{
		        		 JSONObject res = new JSONObject(json);
		        		 if(checkStatus(res,callback)){
		        			 callback.onSuccess();
		        		 }
		        	 }catch(JSONException e){
		        		 callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
		        	 }
		         }
		     };
		     task.execute();
			}
		});
	}

	/**
	 * Fetches the user's "invite_code_v2" value and passes it to the callback.
	 */
	@Override
	public void asyncInviteCodeV2GetCode(final OnFetchInviteCodeV2GetCodeCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.getInviteCodeV2GetCode(getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								String code = res.getString("invite_code_v2");
								callback.onSuccess(code);
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}

	/**
	 * Submits an invite code. Server rejections come back through checkStatus.
	 */
	@Override
	public void asyncInviteCodeV2Input(final String code, final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.getInviteCodeV2Input(code,getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								callback.onSuccess();
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}

	/**
	 * Claims the reward with the given id.
	 */
	@Override
	public void asyncInviteCodeV2TakeReward(final String rewardId, final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.getInviteCodeV2GetReward(rewardId,getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								callback.onSuccess();
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}

	/**
	 * Fetches the invite code, the total invite count as text, and one InviteCodeV2 per
	 * "reward_info" entry, each with its app id, reward id, invite count and claimed flag.
	 */
	@Override
	public void asyncInviteCodeV2GetData(final OnFetchInviteCodeV2GetDataCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.getInviteCodeV2GetData(getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								String inviteCode = res.getString("invite_code_v2");
								String inviteCnt = res.getString("invite_cnt");
								List<InviteCodeV2> rewardData =new ArrayList<InviteCodeV2>();
								JSONArray list = res.getJSONArray("reward_info");
								for(int i=0;i<list.length();i++){
									JSONObject obj = list.getJSONObject(i);
									InviteCodeV2 invite = new InviteCodeV2();
									invite.setApp_id(obj.getString("app_id"));
									invite.setReward_id(obj.getString("reward_id"));
									invite.setInvite_cnt(obj.getInt("invite_cnt"));
									invite.setIs_got_reward(obj.getBoolean("is_got_reward"));
									rewardData.add(invite);
								}
								callback.onSuccess(inviteCode,inviteCnt,rewardData);
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}


	/**
	 * Returns the cache file path of a user's icon. It returns null when no timestamp is known or
	 * no file exists under it, so a path comes back only after the icon was fetched and cached for
	 * the current timestamp.
	 */
	@Override
	public String getIconCacheFilePath(String userCalrinexId) {
		String path = null;
		final Date lastUpdated = this.cacheIconLastUpdated.get(userCalrinexId);
		if(lastUpdated == null){
            Log.d("Calrinex", "getIconCacheFilePath lastUpdated is null");
			return path;
		}
		String cacheUrl = "icon"+userCalrinexId;	
		if(!existsCachedImage(cacheUrl,lastUpdated.getTime())){
            Log.d("Calrinex", "getIconCacheFilePath missing cache file");
			return path;
		}
		String name = getCacheName(cacheUrl, lastUpdated.getTime());
    	FileCahce cache = new FileCahce(context);
    	path = cache.getPath(name);
		return path;
	}
	
	/**
	 * Sends serialized user data under an id, with the token.
	 */
	@Override
	public void asyncSendUserData(final String id,final String serialized,final SimpleCalrinexCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.sendUserData(id, serialized, getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								callback.onSuccess();
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}
	
	/**
	 * Reads back the "data" string stored under an id.
	 */
	@Override
	public void asyncRecieveUserData(final String id, final OnFetchUserDataCallback callback) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
					@Override
					protected APIResponse doInBackground(String... params) {
						return API.recieveUserData(id,getAccessToken());
					}

					@Override
					protected void onPostExecute(APIResponse data){
						String json = data.getTextData();
						if(data.isError()){
							callback.onError(data.getError(), "");
							return;
						}
						if(json.length() < 1){
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						try{
							JSONObject res = new JSONObject(json);
							if(checkStatus(res,callback)){
								String userData = res.getString("data");
								callback.onSuccess(userData);
							}
						}catch(JSONException e){
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				};
				task.execute();
			}
		});
	}

    /**
     * Sends the page name with the token. Only success or the mapped error comes back.
     */
    @Override
    public void asyncUpdateUserAccessPage(final String page, final SimpleCalrinexCallback callback){
        ((Activity)this.context).runOnUiThread(new Runnable(){
            public void run(){
                AsyncTask<String,Integer,APIResponse> task = new AsyncTask<String,Integer,APIResponse>(){
                    @Override
                    protected APIResponse doInBackground(String... params) {
                        return API.updateUserAccessPage(page,getAccessToken());
                    }

                    @Override
                    protected void onPostExecute(APIResponse data){
                        String json = data.getTextData();
                        if(data.isError()){
                            callback.onError(data.getError(), "");
                            return;
                        }
                        if(json.length() < 1){
                            callback.onError(CalrinexError.ServerTooBusy, "no response");
                            return;
                        }
                        try{
                            JSONObject res = new JSONObject(json);
                            if(checkStatus(res,callback)){
                                callback.onSuccess();
                            }
                        }catch(JSONException e){
                            callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
                        }
                    }
                };
                task.execute();
            }
        });
    }
}
