/*
 * Handles Twitter OAuth sign-in for an Android activity through twitter4j, and loads the signed-in
 * user's mutual follows. initializeTwitter sets the consumer key and then either applies a saved
 * access token or treats the launch intent as a possible OAuth redirect. login either verifies the
 * saved credentials or fetches a request token and opens its authorization URL in a browser. The
 * browser's redirect arrives at onNewIntent, which trades the verifier for an access token, saves
 * it and calls verifyCredential; that method caches the user id and reports through the login
 * callback. The shared twitter instance, requestToken and loginCallbak carry state between these
 * steps, so login must run before the redirect is handled.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAccessor {
    private Activity activity;
    private Twitter twitter;
    /**
     * Held only in memory, so the redirect must be handled by the same instance that ran login;
     * otherwise onNewIntent finds it null and reports AuthFailed.
     */
    private RequestToken requestToken;

    /**
     * Set by login; onNewIntent ignores every intent while this is null, and verifyCredential
     * reports through it.
     */
    private OnTwitterLoginCallback loginCallbak;

    /**
     * Loaded lazily from the cached id by getSelfId, and replaced after each successful
     * verification.
     */
    private String twitterId;
    /**
     * Replaced as a whole by each asyncFetchFriends, whereas pictures is only added to, so picture
     * entries from earlier fetches remain.
     */
    private Map<Uci,String> friends = new HashMap<Uci,String>();
    private Map<Uci,String> pictures = new HashMap<Uci,String>();
    private String packageName;

    /**
     * Kept so that login can rebuild the Twitter instance with the same consumer key; null until
     * initializeTwitter runs.
     */
    public String _apiKey;

    public String _apiSecret;

    /**
     * The instance starts with no consumer key, so initializeTwitter must be called before any API
     * use.
     */
    public TwitterAccessor(Activity activity){
        twitter = new TwitterFactory().getInstance();
        
        
        this.activity = activity;
        packageName = activity.getPackageName();
        
        
        
    }
    /**
     * アプリ起動時に実行。
     * twitterにアクセスするための認証用セットアップを行う。
     * 保存済みの認証情報があればセットし、なければ起動時のIntentを処理する。
     */
    public void initializeTwitter(String apiKey,String apiSecret){
        _apiKey=apiKey;
        _apiSecret=apiSecret;
        twitter.setOAuthConsumer(apiKey,apiSecret);
        
        // With a saved token no browser round trip is needed; without one, the intent that started
        // the activity may be the OAuth callback.
        AccessToken accessToken = getAccessToken();
        if(accessToken!=null){
            twitter.setOAuthAccessToken(accessToken);
            Log.d("Calrinex", "twitter set auth");
        }else{
            onNewIntent(activity.getIntent());
        }
        
        
        
        
        Log.d("Calrinex", "twitter init ok");
    }

    /**
     *  （認証情報が過去保存されていた場合）バックグランドでtwitter社に認証可否を問い合わせます。
     *  （認証情報が過去保存されていない場合）ブラウザを起動し、ユーザに許可を求める
     */
    public void login(OnTwitterLoginCallback onTwitterLoginCallback) {
        // A fresh instance drops any access token set earlier, so a stale session is not reused.
        twitter=null;
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(_apiKey,_apiSecret);
        
        

        Log.d("Calrinex", "twitter login start");
        loginCallbak=onTwitterLoginCallback;

        AccessToken accessToken = getAccessToken();
        // A saved token is used only if a self id is also cached; otherwise the full browser flow
        // runs.
        if(accessToken!=null && getSelfId()!=null && getSelfId().length()>0){
            twitter.setOAuthAccessToken(accessToken);
            verifyCredential();
        }else {
            ///not have accesstoken
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Log.d("Calrinex", "twitter login run");

                    AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            String authorizationURL=null;
                            try {
                                // The callback URL must match the prefix that onNewIntent checks,
                                // or the redirect is ignored.
                                requestToken = twitter.getOAuthRequestToken(getCallbackUrl());
                                authorizationURL = requestToken.getAuthorizationURL();
                            } catch (TwitterException e) {
                                Log.e("Calrinex",e.getMessage(),e);
                            }
                             return authorizationURL;
                        }

                        @Override
                        protected void onPostExecute(String urlString) {
                           if(urlString!=null){
                                Log.d("Calrinex", "twitter request token fetched");
                                
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                activity.startActivity(intent);
                            }else{
                                Log.e("Calrinex", "fail to launch browser");
                                
                            }
                        }};
                     task.execute();
                }});
            }
    }

    private AccessToken getAccessToken() {
        LocalDB db = new LocalDB(activity);
        
        String at=db.getTwitterAccessToken();
        String as=db.getTwitterAccessTokenSecret();
        
        // The secret is stored encrypted; if decryption returns null, the stored text is used as
        // it is.
        if(as!=null && as.length()>0){
            String dec = AESCipher.decrypt("",as);
            if(dec!=null){
                as=dec;
            }
        }

        // Both parts must be non-empty; null here means there is no usable saved session.
        if(at==null || as==null ||at.length()<=0 || as.length()<=0 ){
            return null;
        }

        return new AccessToken(at,as);
    }

    private void saveAccessToken(AccessToken accessToken) {
        Calrinex.getLocalDB().setTwitterAccessToken(accessToken.getToken());
        // Only the secret is encrypted; the token is stored as it is.
        Calrinex.getLocalDB().setTwitterAccessTokenSecret(AESCipher.encrypt("",accessToken.getTokenSecret()));
    }
    private String getCallbackUrl(){
        return "calrinex-"+packageName+"://twitter";
    }


    /**
     * twitter.comにブラウザでcallbackURLにアクセスする。アクセスによりブラウザが本Activityにインテントを送信してくるのでそのコールバック。
     *  そのIntentからOAuthのtokenを取り出してセットする。
     */
    public void onNewIntent(final Intent intent) {
        // Acts only on a URI starting with the callback URL, and only after login has set a
        // callback; any other intent is silently ignored.
        if(intent!=null && intent.getData()!=null && intent.getData().toString().startsWith(getCallbackUrl())
                && activity!=null && loginCallbak!=null){
            Log.d("Calrinex", "onNewIntent");
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    Log.d("Calrinex", "twitter fetch acesss token start");
                    // The verifier is null when the redirect carries none; the exchange is then
                    // skipped and onError reports AuthFailed.
                    final String verifier = intent.getData().getQueryParameter("oauth_verifier");

                    AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {

                        @Override
                        protected AccessToken doInBackground(String... params) {
                            AccessToken ret = null;
                            try {
                                if(requestToken!=null && twitter!=null && params[0]!=null){
                                    ret = twitter.getOAuthAccessToken(requestToken, params[0]);
                                }else{
                                    Log.d("Calrinex", "User Cancelled Twitter Bind");
                                }
                            } catch (TwitterException e) {
                                Log.e("Calrinex",e.getMessage(),e);
                            }
                            return ret;
                        }

                        @Override
                        protected void onPostExecute(AccessToken accessToken) {
                            if(accessToken!=null){
                                Log.d("Calrinex", "twitter fetch acesss token done");
                                
                                // Saved before verification, so the token stays stored even if
                                // verifyCredentials later fails.
                                saveAccessToken(accessToken);
                                twitter.setOAuthAccessToken(accessToken);
                                verifyCredential();
                            }else{
                                loginCallbak.onError(CalrinexError.AuthFailed, "login failed");
                            }
                        }};
                    task.execute(verifier);


                }});
        }
    }
    /**
     * 認証情報を検証し、結果をloginCallbakへ通知する
     */
    private void verifyCredential() {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Log.d("Calrinex", "twitter verifyCredential run");
                // On a TwitterException, onError is called from doInBackground and null is
                // returned, so onPostExecute does nothing and onSuccess is not called.
                AsyncTask<String, Void, User> task = new AsyncTask<String, Void, User>() {
                    @Override
                    protected User doInBackground(String... params) {
                        User ret=null;
                        try {
                            ret = twitter.verifyCredentials();
                        } catch (TwitterException e) {
                            Log.e("Calrinex",e.getMessage(),e);
                            loginCallbak.onError(CalrinexError.ServerFailed, e.getErrorMessage());
                        }
                         return ret;
                    }

                    @Override
                    protected void onPostExecute(User user) {
                       if(user!=null){
                            twitterId = String.valueOf(user.getId());
                            // Caching the id lets later logins and getSelfId skip the browser
                            // flow.
                            Calrinex.getLocalDB().setCachedTwitterId(twitterId);
                           loginCallbak.onSuccess(String.valueOf(user.getId()),user.getName());
                        }
                    }};
                 task.execute();
            }});
}

    /**
     * twitterのidを取得する。
     */
    public String getSelfId() {
        // Reads the stored id only while the field is null; once set, the field is returned
        // without rereading.
        if(twitterId==null){
            LocalDB db = Calrinex.getLocalDB();
            twitterId = db.getCachedTwitterId();
        }
        return twitterId;
    }
    /**
     * twitterIDを元にデフォルトPasswordを生成して返す
     */
    public String getDefaultPassword() {
        // A password can only be derived when a self id is known.
        if(getSelfId()==null){
            throw new NullPointerException();
        }

        return Hash.encode(getSelfId());
    }
    public String getFriendName(Uci u){
        return friends.get(u);
    }
    public String getPictureUrl(Uci u){
        return pictures.get(u);
    }
    /**
     * Fetches the users who both follow and are followed by the signed-in user, then fills friends
     * and pictures and reports the map through callback.
     */
    public void asyncFetchFriends(final OnUpdateUciCallback callback){
        this.activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Log.d("Calrinex", "twitter asyncFetchFriends run");
                AsyncTask<String, Void, List<User>> task= new AsyncTask<String, Void, List<User>>() {
                    @Override
                    protected List<User> doInBackground(String... params) {
                        List<User> users = new ArrayList<User>();
                        try {
                            // Needs a numeric self id; only TwitterException is caught below, so a
                            // null or non-numeric id escapes this handler.
                            long userId = Long.parseLong(getSelfId());
                            Log.d("Calrinex", "friends of "+userId);
                            // retrieving the followers list
                            

                            List<Long> found=new ArrayList<Long>();
                            // Cursor -1 asks for the first page, and no further pages are
                            // requested, so only ids on that page are compared.
                            long cursor = -1;
                            IDs idsFl = twitter.getFollowersIDs(userId, cursor);
                            IDs idsFr = twitter.getFriendsIDs(userId, cursor);
                            
                            Log.d("Calrinex", "friends l->"+idsFl.getIDs().length+" r->"+idsFr.getIDs().length);
                            // Used as a set of follower ids; the stored value is never read.
                            LongSparseArray<Integer> compIdsL = new LongSparseArray<Integer>();
                            
                            for(long idL:idsFl.getIDs()){
                                compIdsL.put(idL, 1);
                            }
                            
                                
                                // Keeps, in friend-list order, each followed id that is also a
                                // follower, stopping at 1000.
                                for(long idR:idsFr.getIDs()){
                                    if(compIdsL.indexOfKey(idR)<0){
                                        continue;
                                    }
                                    found.add(idR);
                                    if(found.size()>=1000){
                                        break;
                                    }
                                }
                            
                            
                            Log.d("Calrinex", "friends :"+found.size());
                            
                            // Splits the ids into batches of up to 100 for lookupUsers; for
                            // example, 250 ids give lookups of 100, 100 and 50.
                            List<long[]> idList = divideIdsBy(100,found);
                            
                            Log.d("Calrinex", "friend divded :"+idList.size());
                            
                            for(long[] ids:idList){
                                Log.d("Calrinex", "fetch friends :"+ids.length);
                                ResponseList<User> fetchedUsers = twitter.lookupUsers(ids);
                                for(User user:fetchedUsers){
                                    users.add(user);
                                }
                            }
                        } catch (TwitterException e) {
                            Log.e("Calrinex",e.getMessage(),e);
                            callback.onError(CalrinexError.ServerFailed, e.getErrorMessage());
                            // Returning null makes onPostExecute skip its update, so neither map
                            // changes.
                            return null;
                        }
                        return users;
                    }
                    @Override
                    protected void onPostExecute(List<User> result) {
                        if(result!=null){
                            Map<Uci,String> map = new HashMap<Uci,String>();
                            for(User u:result){
                                Uci uci = Uci.twitter(String.valueOf(u.getId()));
                                String name = u.getName();
                                Log.d("Calrinex", "tw friend :"+name);
                                map.put(uci,name);
                                String photo = u.getMiniProfileImageURL();
                                pictures.put(uci,photo);
                                
                            }
                            // The new map replaces the old one in a single assignment, so
                            // getFriendName never sees a half-built map.
                            friends=map;

                            callback.onSuccess(map);
                        }
                    }};
                    task.execute();
            }});
    }
    
    // idの一覧をlimit件ずつの配列に分割する
    static List<long[]> divideIdsBy(int limit,List<Long> todivide) {
        // Guards the divisions below against a zero or negative limit.
        if(limit<1){
            throw new IllegalArgumentException("illegal num to divide : "+limit);
        }
        List<long[]> result= new ArrayList<long[]>();
        int idCount=todivide.size();
        // This is the ceiling of idCount/limit; for 250 ids and a limit of 100 it is (249/100)+1 =
        // 3. An empty list enters no loop and returns an empty list.
        int dividedCount = ((idCount-1)/limit) +1;
        int p=0;
        long[] cur=null;
        for(long id:todivide){
            if(p==0){
                // Only the last array is sized to the remainder. For 250 ids, the third array
                // starts when result holds 2 arrays, so it is long[50]. With fewer ids than limit,
                // a single array of idCount is made.
                if(idCount<limit || (result.size()==dividedCount-1 && idCount%limit!=0)){
                    cur = new long[idCount % limit];
                }else{
                    cur = new long[limit];
                }
            }
            cur[p]=id;
            p++;
            // An array is added only once full, so each returned array is completely filled.
            if(p==cur.length){
                result.add(cur);
                p=0;
            }
        }
        return result;
    }
    public boolean isSessionActive() {
        // Checks only local state, without contacting the server.
        return getAccessToken()!=null && getSelfId()!=null ;
    }
}
