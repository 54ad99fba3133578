/*
 * Handles an incoming push. It passes the message to Calrinex.onReceivedNotification, then posts a
 * system notification. The notification is titled with the app name from LocalDB and, when tapped,
 * opens the app's activity with the push data. Only one notification per category is shown, since
 * the id comes from the category.
 */
package com.calrinex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// プッシュ通知のハンドルに使用するクラス
// =======================================================================================
class NotificationSender {

	public static void send(Context context, String message, String ticker,
			Bundle data) {

		LocalDB ldb = new LocalDB(context);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		// Done first so that both the onReceivedNotification listener and the tap intent's extras
		// carry the message; data must not be null.
		data.putString("message", message);
		
		Calrinex.onReceivedNotification(message, data);

		// Without a ticker, the message itself is used.
		if (ticker == null) {
			builder.setTicker(message);
		} else {
			builder.setTicker(ticker);
		}
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(ldb.getAppName());
		builder.setContentText(message);

		// 通知に表示するアイコン
		builder.setSmallIcon(ldb.getAppIcon());

		Intent notificationIntent = new Intent(context, ldb.getAppClass());
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtras(data);

		// The request code comes from the category, as the notification id below does, so each
		// shown notification keeps its own PendingIntent; FLAG_UPDATE_CURRENT gives it the newest
		// data of its category.
		PendingIntent pIntent = PendingIntent.getActivity(context, data.getString("category", "default").hashCode(),
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);

		Notification notification = builder.getNotification();

		// 通知時に音を鳴らし、ライトを光らせる
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Tapping the notification dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String category = data.getString("category");
		if(category == null){
			category = "default";
		}
		// Same category, same id: a newer push replaces the one shown. A push with no category
		// falls under "default".
		manager.notify(category.hashCode(), notification);

		Log.d("Calrinex", "notification sent: " + message);
	}
}
