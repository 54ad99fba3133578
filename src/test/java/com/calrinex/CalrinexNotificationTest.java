/*
 * Tests the Calrinex SDK's local alarms, ranking reminders and push handling, with start (a
 * CalrinexTest) bringing up the server and SDK. setUp registers a notification callback that
 * appends each message and its data map to two lists in arrival order, which the tests compare.
 * Notifications are looked up by category, using the category string's hashCode as the
 * notification id. settle sleeps and then idles the main looper so timer threads and posted
 * callbacks finish. tearDown clears alarms before onDestroy.
 */
package com.calrinex;

import static com.calrinex.CalrinexTest.await;
import static com.calrinex.CalrinexTest.awaitTrue;
import static com.calrinex.CalrinexTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import servers.CalrinexServer;

/** Local alarms, ranking reminders and push messages becoming notifications and reaching the callback. */
@RunWith(RobolectricTestRunner.class)
public class CalrinexNotificationTest {
	/** Starts the server and the SDK as CalrinexTest does. */
	final CalrinexTest start = new CalrinexTest();
	CalrinexServer server;
	Activity activity;
	/**
	 * Messages and data maps at the same index came from the same callback.
	 */
	final List<String> messages = new ArrayList<String>();
	final List<Map<String, String>> params = new ArrayList<Map<String, String>>();

	@Before
	public void setUp() throws Exception {
		start.setUp();
		server = start.server;
		activity = start.activity;
		Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {
			public void onReceive(String message, Map<String, String> data) {
				messages.add(message);
				params.add(data);
			}
		});
	}

	@After
	public void tearDown() {
		// Clears the alarms first, so no alarm from one test reaches the callback of the next.
		Calrinex.clearAlarm();
		Calrinex.onDestroy();
	}

	@Test
	public void alarmPostsItsMessageOnceAndClearAlarmRemovesIt() throws Exception {
		// An alarm 300 ms ahead; the system alarm is read right away, before it fires.
		Calrinex.addAlarm("Race again", new Date(System.currentTimeMillis() + 300));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The in-process timer shows it while the game runs; the callback comes once.
		awaitTrue(() -> notification("default") != null);
		// Settling after the first notification lets any second callback arrive before the list is
		// checked.
		settle();
		assertEquals(List.of("Race again"), messages);
		assertEquals("Race again", shadowOf(notification("default")).getContentText());

		// Cancelling all notifications first means the one checked next comes from the fired
		// system alarm.
		notifications().cancelAll();
		alarms().fireAlarm(alarm);
		awaitTrue(() -> messages.size() == 2);
		assertEquals("Race again", shadowOf(notification("default")).getContentText());

		Calrinex.addAlarm("Later", new Date(System.currentTimeMillis() + 300));
		// The system's alarm carries the new message, not the earlier one.
		assertEquals("Later", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("message"));
		// clearAlarm cancels both the system alarm and the in-process timer: after sleeping past
		// the 300 ms, still only two messages have arrived.
		Calrinex.clearAlarm();
		assertNull(alarms().peekNextScheduledAlarm());
		Thread.sleep(500);
		settle();
		assertEquals(2, messages.size());
	}

	@Test
	public void rankingReminderIsArmedForItsPeriodAndAgainAfterBoot() throws Exception {
		String[] types = {"daily", "weekly", "monthly"};
		// Period length in days: 1, 7 and the number of days in the current month.
		int[] days = {1, 7, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)};
		// Reminders are on for daily and monthly periods, off for weekly ones (server.reminderTimes).
		boolean[] reminded = {true, false, true};
		for (int i = 0; i < types.length; i++) {
			// The period type is set on the server before the login that reads it.
			server.rankingPeriodType = types[i];
			CalrinexTest.Box box = new CalrinexTest.Box();
			Calrinex.asyncAutoLogin(login(box));
			await(box);
			CalrinexTest.Box sent = new CalrinexTest.Box();
			Calrinex.asyncSendScoreWithStage(100, "st1", "{}", new OnSendScoreCallback() {
				public void onSuccess(List<RankingItem> items, Date limit) {
					// The limit date is the end of the period; it is kept for the alarm check
					// below.
					sent.date = limit;
					CalrinexTest.ok(sent, items);
				}

				public void onError(CalrinexError error, String message) {
					CalrinexTest.fail(sent, error);
				}
			});
			await(sent);
			// Armed for the end of the period, then from there for the next period's start.
			ShadowAlarmManager.ScheduledAlarm end = alarms().peekNextScheduledAlarm();
			assertEquals(sent.date.getTime(), end.triggerAtTime);
			// Cancelling first makes the reminder check below depend only on this fired alarm.
			notifications().cancelAll();
			alarms().fireAlarm(end);
			settle();
			Calendar next = Calendar.getInstance();
			next.add(Calendar.DATE, days[i]);
			// The next alarm is expected one period from now, within one minute (60000 ms).
			assertEquals(types[i], next.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime, 60000);
			assertEquals(types[i], reminded[i], notification("startRanking") != null);
		}

		// A reboot loses the alarm; BOOT_COMPLETED arms it again for the stored time.
		ShadowAlarmManager.ScheduledAlarm armed = alarms().peekNextScheduledAlarm();
		((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(armed.operation);
		assertNull(alarms().peekNextScheduledAlarm());
		// The broadcast is limited to this package, reaching the game's boot receiver.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
		settle();
		// The re-armed alarm has the same trigger time as the one cancelled.
		assertEquals(armed.triggerAtTime, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void pushMessageBecomesANotificationThatOpensTheGame() throws Exception {
		// The activity class given here is the one a tapped notification opens.
		Calrinex.setNotificationSettings(activity.getClass(), "Race", 0);
		// Extras c "pre", u "1001" and p "_invite" are read back as category present, userId 1001
		// and present REWARD_INVITE_INTRODUCER.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
				.putExtra("ticker", "Gift!").putExtra("message", "A gift from Ben").putExtra("c", "pre")
				.putExtra("u", "1001").putExtra("p", "_invite");
		settle();
		shadowOf(activity.getApplication()).clearStartedServices(); // the push registration that the start began
		activity.sendBroadcast(push);
		settle();
		// The system starts the intent service GCMReceiver asked for.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The started service is built and its command run by hand, since the test must run it
		// itself.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		awaitTrue(() -> !messages.isEmpty() && notification("present") != null);

		assertEquals("A gift from Ben", messages.get(0));
		assertEquals("present", params.get(0).get("category"));
		assertEquals("1001", params.get(0).get("userId"));
		assertEquals("REWARD_INVITE_INTRODUCER", params.get(0).get("present"));
		Notification n = notification("present");
		assertEquals("Gift!", n.tickerText.toString());
		assertEquals("A gift from Ben", shadowOf(n).getContentText());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
		assertEquals("A gift from Ben", tap.getStringExtra("message"));

		// A push of another category is shown beside it; tapping the present one still opens the present.
		activity.sendBroadcast(push.putExtra("message", "Ranking ends").putExtra("c", "rnk"));
		settle();
		started = shadowOf(activity.getApplication()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		awaitTrue(() -> notification("ranking") != null);
		// The categories use different notification ids, so the ranking push leaves the present
		// notification and its intent unchanged.
		assertEquals("A gift from Ben", shadowOf(notification("present").contentIntent).getSavedIntent().getStringExtra("message"));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(String category) {
		// Notification id is the category string's hashCode, e.g. "present".hashCode().
		return shadowOf(notifications()).getNotification(category.hashCode());
	}

	/** Lets what is under way (a timer thread, posted callbacks) finish. */
	private static void settle() throws InterruptedException {
		// The 100 ms sleep gives background threads time to post their work before the looper is
		// idled.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
