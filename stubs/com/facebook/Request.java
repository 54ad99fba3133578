// Stand-in for the Facebook SDK's Request (the SDK is not to be had as a plain jar): answers the "me" and "my friends"
// requests of an open session from an in-memory directory of accounts (addUser), on the main thread, as the SDK
// delivers its callbacks.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	static final Map<String, GraphUser> users = new HashMap<String, GraphUser>();
	private static final Map<String, List<String>> friends = new HashMap<String, List<String>>();

	private final Session session;
	private final GraphUserCallback meCallback;
	private final GraphUserListCallback friendsCallback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private Request(Session session, GraphUserCallback me, GraphUserListCallback friends) {
		this.session = session;
		this.meCallback = me;
		this.friendsCallback = friends;
	}

	/** Adds an account to the directory, with the ids of its friends (friendship goes both ways). */
	public static synchronized void addUser(String id, String name, String... friendIds) {
		users.put(id, new GraphUser(id, name));
		for (String f : friendIds) {
			friendsOf(id).add(f);
			friendsOf(f).add(id);
		}
	}

	private static List<String> friendsOf(String id) {
		if (!friends.containsKey(id)) {
			friends.put(id, new ArrayList<String>());
		}
		return friends.get(id);
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser me = session != null && session.isOpened() ? session.user : null;
				Response response = new Response(me == null ? new FacebookRequestError("session is not open") : null);
				if (meCallback != null) {
					meCallback.onCompleted(me, response);
				} else {
					List<GraphUser> list = new ArrayList<GraphUser>();
					synchronized (Request.class) {
						for (String id : me == null ? new ArrayList<String>() : friendsOf(me.getId())) {
							list.add(users.get(id));
						}
					}
					friendsCallback.onCompleted(list, response);
				}
			}
		});
	}
}
