/*
 * Turns alarm broadcasts into notifications and keeps the ranking reminder chain going. A boot
 * broadcast re-arms the stored ranking alarm. Other broadcasts are routed by the "alarmType"
 * extra, either to a ranking reminder or to a plain message notification. A ranking reminder reads
 * the ranking type and last score-send time from LocalDB, decides whether to notify and with which
 * template, then schedules the next ranking alarm. Each schedule sets an AlarmManager alarm and
 * also starts a daemon Timer for the same time, using two static Timers that every call shares.
 */
package com.calrinex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class AlarmReciever extends BroadcastReceiver {
	/**
	 * Milliseconds per day, which hasElapsed uses to turn a day count into a time span.
	 */
	private final static long day() { return DateUtils.DAY_IN_MILLIS; }
	private final static String RANKING_TYPE_DAILY = "daily";
	private final static String RANKING_TYPE_WEEKLY = "weekly";
	private final static String RANKING_TYPE_MONTHLY = "monthly";
	
	private static Timer timer;
	private static Timer rankingTimer;
	
	/**
	 * True when last lies more than d whole days before now; for example, with d = 7 a time 8 days
	 * ago is true and one 6 days ago is false.
	 */
	private boolean hasElapsed(Date last, int d) {
		return last.getTime() < System.currentTimeMillis() - day() * d;
	}
	/**
	 * Gives the length in days of the previous ranking period. For monthly it moves to the 1st of
	 * this month and back one day, which lands on the last day of last month, so in March of a
	 * non-leap year it yields 28. Unknown types fall back to 7.
	 */
	private int prevLimitSpan(String rankingType) {
		int span = 1;
		
		if(rankingType.equals(RANKING_TYPE_DAILY)) {
			span = 1;
		} else if(rankingType.equals(RANKING_TYPE_WEEKLY)) {
			span = 7;
		} else if(rankingType.equals(RANKING_TYPE_MONTHLY)) {
			Calendar theDay = Calendar.getInstance();
			theDay.set(Calendar.DATE, 1);
			theDay.add(Calendar.DATE, -1);
			span = theDay.get(Calendar.DATE);
		} else {
			span = 7;
		}		
		
		return span;		
	}
	/**
	 * Returns now plus a number of days. Daily uses 1 day and weekly 7 only while last is within 7
	 * or 28 days, and every other non-monthly case gets 7. Monthly goes to the 1st of this month,
	 * forward one month and back one day, so days is this month's length, for example 31 in
	 * January.
	 */
	private Date nextLimit(String rankingType, Date last, long span) {
		Calendar cal = Calendar.getInstance();
		int days = 7;

		if(rankingType.equals(RANKING_TYPE_DAILY) && !hasElapsed(last, 7)) {
			days = 1;
		} else if(rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(last, 28)) {
			days = 7;
		} else if(rankingType.equals(RANKING_TYPE_MONTHLY)) {
			Calendar theDay = Calendar.getInstance();
			theDay.set(Calendar.DATE, 1);
			theDay.add(Calendar.MONTH, 1);
			theDay.add(Calendar.DATE, -1);
			days = theDay.get(Calendar.DATE);
		}
		
		cal.add(Calendar.DATE, days);
		
		return new Date(cal.getTimeInMillis());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Calrinex", "Alarm.onReceive");

		// Any broadcast without an "alarmType" extra is treated as a ranking alarm, the same
		// default the boot handler uses.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			onRecieveBoot(context, intent);
		} else {
			String type = intent.getStringExtra("alarmType");
			if(type == null || type.equals("ranking")) {
				onRecieveRankingAlarm(context);
			} else {
				onRecieveAlarm(context, intent);
			}
		}
	}
	
	/**
	 * Only the ranking alarm is re-armed here. A stored time already in the past fires the
	 * reminder at once, which also schedules the next one, and a stored time of zero is skipped.
	 */
	private void onRecieveBoot(Context context, Intent intent) {
		LocalDB db = new LocalDB(context);
		String type = intent.getStringExtra("alarmType");
		Date date = db.getRankingNotificationNextTime();
		if(date != null || (type != null && !type.equals("ranking"))) {	
			if(type == null || !type.equals("default")) {
				if((type == null || type.equals("ranking")) && date.getTime() != 0) {					
					if(date.getTime() < System.currentTimeMillis()) {
						onRecieveRankingAlarm(context);
					} else {
						addRankingAlarm(context, date, "ranking");
					}
				}				
			}
		}			
	}
	/**
	 * Reads the message that addAlarmWithMessage put in the extras and passes the whole extras
	 * bundle on to the sender.
	 */
	private void onRecieveAlarm(Context context, Intent intent) {		
		Log.d("Calrinex", "alarm:" + intent.getExtras().toString());
	    
		String message = intent.getExtras().getString("message");
		NotificationSender.send(context, message, null, intent.getExtras());
	}

	private void onRecieveRankingAlarm(Context context) {
		
		LocalDB db = new LocalDB(context);
		
		Date last = db.getLastSendSentScoreTime();
		String rankingType = db.getRankingType();
		int span = prevLimitSpan(rankingType);

		if(!needSkip(rankingType, last, db)) {

			String msg;
			
			// Picks the template from the previous period: weekly with the last send 10 days ago
			// passes span 7, so template 2 is formatted with the rival's name; a send 3 days ago
			// gets template 1.
			if(hasElapsed(last, span)) {
				String name = db.getRankingRivalName();
				msg = String.format(db.getRankingTemplateStart2(), name);
			} else {
				msg = db.getRankingTemplateStart1();
			}	
			
			
			Bundle bundle = new Bundle();
			bundle.putString("category", "startRanking");
			NotificationSender.send(context, msg, null, bundle);
			
			Log.d("Calrinex", "Notification send: " + msg);
	
		} else {
			Log.d("Calrinex", "Notification skipped");
		}
		
		// Runs whether or not the notification was skipped, so each ranking alarm schedules its
		// successor.
		addRankingAlarm(context, nextLimit(rankingType, last, span), "ranking");
	}
	/**
	 * Returns true to suppress the reminder. Daily notifies only if the last send is within timesD
	 * days, weekly within timesW × 7, and monthly within timesM × 30 with timesM at least 1;
	 * unknown types never skip. For example, weekly with timesW = 2 notifies after 10 days and
	 * skips after 20.
	 */
	private boolean needSkip(String rankingType, Date last, LocalDB db) {
		boolean result = true;
		if(rankingType.equals(RANKING_TYPE_DAILY) && !hasElapsed(last, 7)) {
			int timesD = db.getRankingNotificationTimesDaily();
			if (!hasElapsed(last, timesD)) {
				result = false;
			}
		} else if(rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(last, 28)) {
			int timesW = db.getRankingNotificationTimesWeekly();
			if (!hasElapsed(last, timesW * 7)) {
				result = false;
			}
		} else if(rankingType.equals(RANKING_TYPE_MONTHLY)) {
			int timesM = db.getRankingNotificationTimesMonthly();
			if (timesM >= 1 && !hasElapsed(last, timesM * 30)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Android matches pending intents by action and type but not extras. This alarm uses type
	 * "default", so it replaces an earlier default alarm without touching the "ranking" one, and
	 * FLAG_UPDATE_CURRENT gives that pending intent the new message.
	 */
	public static void addAlarmWithMessage(Context context, Date date, String message) {
		Log.d("Calrinex", "addAlarmWithMessage: " + date);
		Intent intent = new Intent(context, AlarmReciever.class);
	    intent.setAction("alarm");
	    intent.setType("default");
	    intent.putExtra("alarmType", "default");
	    intent.putExtra("notification", true);
	    intent.putExtra("category", "default");
	    intent.putExtra("message", message);
	    Log.d("Calrinex", "addAlarmWithMessage: " + intent.getExtras().toString());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC fires at wall-clock time but does not wake a sleeping device.
		am.set(AlarmManager.RTC, date.getTime(), sender);
		// An in-process Timer is also set for the same date and message, through ActiveAlarmTimer.
		AlarmReciever.setTimer(date, message, intent.getExtras());
	}
	private static void setTimer(Date date, String message, Bundle bundle) {
		
		// Cancelling first keeps at most one default Timer pending; Timer(true) runs as a daemon
		// thread.
		cancelTimer();
		AlarmReciever.timer = new Timer(true);	
		AlarmReciever.timer.schedule(new ActiveAlarmTimer(message, bundle), date);
		Log.d("Calrinex", "timer scheduled");
	}
	static void cancelTimer() {
		if(AlarmReciever.timer != null) {
			AlarmReciever.timer.cancel();
			AlarmReciever.timer = null;
		}
	}
	/**
	 * Kept apart from the default Timer, so scheduling one kind never cancels the other.
	 */
	private static void setRankingTimer(Date date, String message, Bundle bundle) {
		if(AlarmReciever.rankingTimer != null) {
			AlarmReciever.rankingTimer.cancel();
			AlarmReciever.rankingTimer = null;
		}
		AlarmReciever.rankingTimer = new Timer(true);	
		AlarmReciever.rankingTimer.schedule(new ActiveAlarmTimer(message, bundle), date);
		Log.d("Calrinex", "ranking timer scheduled");
	}	
	
	public static void addRankingAlarm(Context context, Date date, String action) {
		Log.d("Calrinex", "addAlarm: " + date);

		LocalDB db = new LocalDB(context);
		// The date is stored first so that the boot handler can re-arm this alarm after a restart.
		db.setRankingNotificationNextTime(date);
		
		Intent intent = new Intent(context, AlarmReciever.class);
	    intent.setAction("alarm");
	    intent.setType(action);
	    intent.putExtra("alarmType", action);
	    intent.putExtra("category", "newRanking");
	    intent.putExtra("notification", true);
		// With flags 0 an existing matching PendingIntent keeps its old extras, which here are
		// fixed for a given action anyway.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, date.getTime(), sender);
		// The Timer message is template 1 as it reads at scheduling time.
		AlarmReciever.setRankingTimer(date, db.getRankingTemplateStart1(), intent.getExtras());
	}
}
