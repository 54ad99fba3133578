package com.calrinex;

import android.os.Bundle;

import java.util.TimerTask;

/**
 * Runs on a Timer thread and shows the notification, which also passes the message and bundle to
 * Calrinex.
 */
class ActiveAlarmTimer extends TimerTask {
	private String message;
	private Bundle bundle;
	public ActiveAlarmTimer(String message, Bundle bundle) {
		this.message = message;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		NotificationSender.send(Calrinex.getCurrentContext(), message, null, bundle);
	}
	
}
