/*
 * Wraps the Facebook SDK Session for one Activity. init reuses or creates the active session and
 * opens it when a cached token is loaded. login opens it, and statusCallback reacts on the UI
 * thread: OPENED fetches the user's own id, and a failed login reports AuthFailed. Friend fetches
 * fill the friends and pictures maps keyed by Uci, which the getters read. The own id is cached in
 * LocalDB so that getSelfId works after a restart; asyncFetchFacebookId needs login to have set
 * loginCallback first, because sendRequests throws on null.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.calrinex.security.Hash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FacebookAccessor {

    /**
     * friends is replaced as a whole on each fetch, while pictures keeps growing and also holds
     * the user's own picture.
     */
    private Map<Uci, String> friends = new HashMap<Uci, String>();
    private Map<Uci, String> pictures = new HashMap<Uci, String>();
    private String facebookId;
    
	private OnFacebookLoginCallback loginCallback;
    
	private Activity activity;

	public FacebookAccessor(Activity activity) {
		this.activity = activity;
		init();
	}

    private void init() {
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

    	Session session = Session.getActiveSession();
    	
    	if (session == null) {
	        if (session == null) {
	            session = new Session(this.activity);
	        }
	        Session.setActiveSession(session);
	        // A session created from a saved token is opened for reading at once, with no login
	        // step.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	            session.openForRead(new Session.OpenRequest(this.activity).setCallback(statusCallback));
	        }
    	}
    }

    public void asyncFetchFriends(final OnUpdateUciCallback callback) {
        Session session = Session.getActiveSession();
        // On success the map is assigned to friends before callback.onSuccess, so getFriendName
        // already sees the new names inside the callback; on error friends is left unchanged.
        Request req = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            public void onCompleted(List<GraphUser> users, Response response) {
                Log.d("Calrinex", "FA.asyncFetchFriends: complete");
                FacebookRequestError error = response.getError();
                if(error == null) {
                    Map<Uci, String> map = new HashMap<Uci, String>();
                    for (GraphUser u : users) {
                    	Uci uci = Uci.facebook(u.getId());
                    	String name = u.getName();
                        map.put(uci, name);
                        String photo = "https://graph.facebook.com/" + u.getId() + "/picture";
                        pictures.put(uci, photo);
                    }
                    friends = map;
                    callback.onSuccess(map);
                } else {
                    Log.d("Calrinex", error.getErrorMessage());
                	callback.onError(CalrinexError.ServerFailed, "facebook error");	
                }
            }
        });
        req.executeAsync();
    }

	public void asyncFetchFacebookId() {
		Session session = Session.getActiveSession();
		sendRequests(session, loginCallback);
	}

	private void sendRequests(Session session, final OnFacebookLoginCallback callback) {
		if(callback == null) {
			throw new NullPointerException();
		}

		Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					facebookId = user.getId();
					LocalDB db = Calrinex.getLocalDB();
					db.setCachedFacebookId(facebookId);
					pictures.put(Uci.facebook(facebookId), "https://graph.facebook.com/" + user.getUsername() + "/picture");
					callback.onSuccess(user.getId(), user.getName());
				}
			}
		});
		req.executeAsync();
	}

	public void save() {
		Session.saveSession(Session.getActiveSession(), null);
	}

	/**
	 * A session that is neither opened nor closed is opened in place; any other gets a fresh
	 * active session with login UI allowed.
	 */
	public void login(OnFacebookLoginCallback callback) {
        this.loginCallback = callback;
    	Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
          session.openForRead(new Session.OpenRequest(this.activity).setCallback(statusCallback));
        } else {
          Session.openActiveSession(this.activity, true, statusCallback);
        }
	}

	public void logout() {
		Session session = Session.getActiveSession();
		
        if (session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
	}

 	/**
 	 * Must be forwarded from the Activity's onActivityResult so the SDK can finish a login.
 	 */
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(this.activity, requestCode, resultCode, data);
	}
 	
	public String getFriendName(Uci u) {
		return friends.get(u);
	}

	/**
	 * False whenever no id is known, even from the cache; otherwise it reflects whether the
	 * session is open.
	 */
	public boolean isFacebookSessionActive() {
		String id = getSelfId();
		if(id == null) {
			return false;
		} else {
	    	Session session = Session.getActiveSession();
			return session.isOpened();
		}
	}
	
	/**
	 * Loads the id from LocalDB lazily; the result stays null if no id was ever cached.
	 */
	public String getSelfId() {
		if(facebookId == null) {
			LocalDB db = Calrinex.getLocalDB();
			facebookId = db.getCachedFacebookId();
		}
		return facebookId;
	}
	
	public String getPictureUrl(Uci u) {
		return pictures.get(u);
	}

	/**
	 * Reads the field directly, so it needs either a finished me-request or an earlier getSelfId
	 * call.
	 */
	public String getDefaultPassword() {
		if(facebookId == null) {
			throw new NullPointerException();
		}
		return Hash.encode(facebookId);
	}

    /**
     * States other than OPENED and CLOSED_LOGIN_FAILED are only logged.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        public void call(final Session session, final SessionState state, final Exception exception) {
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				Log.d("Calrinex", state.toString());
    		        if (state.equals(SessionState.OPENED)) {
    		        	if(loginCallback != null) {
    		        		asyncFetchFacebookId();
    		        	}
    		        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
    		        	if(loginCallback != null) {
    		        		loginCallback.onError(CalrinexError.AuthFailed, state.toString());
    		        	}
    		        }
    			}
    		});
        }
    };
}
