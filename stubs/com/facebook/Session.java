// Stand-in for the Facebook SDK's Session (the SDK is not to be had as a plain jar), a plain sign-in service: a session
// does not open by itself. Opening asks for the login screen (an activity started for result, request code
// LOGIN_REQUEST); the session opens when that result comes back to onActivityResult with RESULT_OK and the extra
// "user_id" naming an account known to Request, and fails otherwise. As the SDK's, a session can't be made without the
// manifest's meta-data com.facebook.sdk.ApplicationId.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Session {
	public static final int LOGIN_REQUEST = 64206;
	private static Session active;

	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;
	GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta == null || meta.getString("com.facebook.sdk.ApplicationId") == null) {
				throw new NullPointerException("Argument 'applicationId' cannot be null");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		// Kept and returned even when no login is allowed; the SDK returns null then, unless a
		// cached token opens it.
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	/**
	 * Stores nothing, unlike the SDK, which saves the session into the bundle.
	 */
	public static void saveSession(Session session, Bundle bundle) {
	}

	public SessionState getState() {
		return state;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		setState(SessionState.OPENING);
		request.activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST || state != SessionState.OPENING) {
			return false;
		}
		user = resultCode == Activity.RESULT_OK && data != null ? Request.users.get(data.getStringExtra("user_id")) : null;
		setState(user != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
		return true;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		user = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState state) {
		this.state = state;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}
}
