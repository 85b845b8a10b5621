/*
 * Robolectric tests of the app's frame. They cover the tab buttons and sideways swipes that start
 * each tab screen, the header and toast that report the next alarm, the broadcast that opens the
 * alarm or pre-alarm screen, and the debug receiver's minute counts. The tests share static state
 * on IntroActivity.settings and AlarmMaster. An alarm therefore has to be created with
 * AlarmMaster.newAlarm and scheduled with scheduleNextAlarm before anything reads or fires it.
 * fireDueAlarm feeds a scheduled alarm's saved intent to AlarmReceiver. swipe sends one down/up
 * touch pair.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	Application app;

	@Before
	public void setUp() {
		TestApp.fresh();
		// Read after TestApp.fresh() has run, so every test gets the application of its own
		// Robolectric run.
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void eachTabOpensItsScreenAndASwipeMovesToTheNext() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// The two arrays are parallel: clicking tabs[i] must start screens[i].
		Class<?>[] screens = { SleepActivity.class, LevelListActivity.class, GeneralSettingsActivity.class };
		int[] tabs = { R.id.mainMenuTab1, R.id.mainMenuTab2, R.id.mainMenuTab3 };
		for (int i = 0; i < tabs.length; i++) {
			// getNextStartedActivity takes the intent off the shadow's queue, so each check sees
			// only the launch of the click just made.
			intro.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		}

		// on the styles tab, a swipe to the left opens the settings tab and one to the right the sleep tab
		LevelListActivity styles = Robolectric.buildActivity(LevelListActivity.class).setup().get();
		// Touches go to the first child of the menu's lStub, the view that takes the swipes.
		View list = styles.mainMenu.lStub.getChildAt(0);
		// one that drifts as far down as it goes across is no sideways swipe
		swipe(list, 900, 100, 800);
		// A null next intent means no screen was started.
		assertNull(shadowOf(styles).getNextStartedActivity());
		swipe(list, 900, 100, 0);
		assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(styles).getNextStartedActivity().getComponent().getClassName());
		// Besides starting the settings screen, the swipe finishes the styles screen.
		assertTrue(styles.isFinishing());
		swipe(list, 100, 900, 0);
		assertEquals(SleepActivity.class.getName(), shadowOf(styles).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headerShowsTheNextAlarmAndTheToastTellsTheWaitOnce() throws InterruptedException {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// The alarm is made at index 0, switched on and scheduled before the timer starts, so the
		// header has a next alarm to show.
		AlarmMaster.newAlarm(intro, IntroActivity.settings);
		Settings.AlarmSettings alarm = IntroActivity.settings.alarmSettings[0];
		alarm.setPair(Settings.alarms[Settings.AlarmsT.alarmType.ordinal()], Settings.alarmType[Settings.AlarmTypeT.quick.ordinal()]);
		alarm.setPair(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()], String.valueOf(TestApp.now()));
		alarm.setPair(Settings.alarms[Settings.AlarmsT.onOff.ordinal()], Settings.onOff[Settings.OnOffT.on.ordinal()]);
		AlarmMaster.scheduleNextAlarm(intro, IntroActivity.settings);

		// the timer runs on a thread of its own and posts the refresh to the UI thread
		TextView tvHeader = (TextView) intro.findViewById(R.id.mainMenuHeader);
		intro.mainMenu.startTimer();
		// Polls at most 100 times, 20 ms apart, about two seconds in all. Each round idles the
		// main looper so the refresh posted by the timer thread runs. The loop stops as soon as
		// the header no longer starts with "No".
		for (int i = 0; i < 100 && tvHeader.getText().toString().startsWith("No"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String header = tvHeader.getText().toString();
		assertTrue(header, header.contains(AlarmMaster.nextAlarmTime()) && header.contains(" Minutes"));
		// Stops the timer thread started above.
		intro.mainMenu.cancelTimer();

		AlarmMaster.mainMenuToastOverride = "Waiting";
		// The override is shown once and then cleared to null. The next toast falls back to the
		// time left until the alarm.
		intro.mainMenu.introToast();
		assertEquals("Waiting", ShadowToast.getTextOfLatestToast());
		assertNull(AlarmMaster.mainMenuToastOverride);
		intro.mainMenu.introToast();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(AlarmMaster.timeTillNextAlarm()));
	}

	@Test
	public void broadcastOpensTheAlarmScreenAndItsOffScreenOpensTheOtherClass() {
		// The app is set up before an alarm is built on its settings.
		IntroActivity.initializeApp(app, false, true, true);
		Intent screen = fireDueAlarm(false);
		assertEquals(AlarmActivity1.class.getName(), screen.getComponent().getClassName());
		// The receiver also marks that an alarm screen should now be up.
		assertTrue(AlarmMaster.alarmActivityShouldBeRunning);

		// The started intent is passed in, so the screen sees the extras the receiver gave it.
		// Once it is set up, AlarmMaster records its class as the running one.
		Activity alarm = Robolectric.buildActivity(AlarmActivity1.class, screen).setup().get();
		assertEquals(AlarmActivity1.class, AlarmMaster.alarmActivityRunning);
		alarm.findViewById(R.id.imageViewSnooze).performClick();
		// The off screen is started from the application's context, so it is read from the
		// application's shadow.
		Intent off = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity2.class.getName(), off.getComponent().getClassName());
		assertTrue(off.getBooleanExtra("ALARM_OFF", false));
	}

	@Test
	public void broadcastWithADuePreAlarmOpensThePreAlarmScreen() {
		IntroActivity.initializeApp(app, false, true, true);
		// With the pre-alarm on, only two minutes have passed since it fell due, and the alarm
		// itself is three minutes off. So the pre-alarm screen opens instead.
		Intent screen = fireDueAlarm(true);
		assertEquals(PreAlarmActivity.class.getName(), screen.getComponent().getClassName());
		assertTrue(AlarmMaster.alarmActivityShouldBeRunning);
	}

	@Test
	public void debugTickCountsAwakeAndAsleepMinutes() {
		DebugCPUTimeReceiver receiver = new DebugCPUTimeReceiver();
		// Two ticks in quick succession count as two awake minutes and no asleep ones.
		receiver.onReceive(app, new Intent());
		receiver.onReceive(app, new Intent());
		assertEquals(2, AlarmServiceNot.debugCPUMinutesOn);
		assertEquals(0, AlarmServiceNot.debugCPUMinutesOff);
		// the last tick came six minutes ago: five ticks were missed while the device slept
		DebugCPUTimeReceiver.lastTickTime = TestApp.now() - 6 * 60 * 1000;
		receiver.onReceive(app, new Intent());
		assertEquals(3, AlarmServiceNot.debugCPUMinutesOn);
		// A six-minute gap: the new tick adds one awake minute, and the other five become asleep
		// minutes.
		assertEquals(5, AlarmServiceNot.debugCPUMinutesOff);
	}

	/**
	 * A quick alarm of ten minutes with a five-minute pre-alarm or none is switched on and its
	 * broadcast scheduled; then, rather than the clock, its start is moved back eleven
	 * minutes (alarm due) or seven (pre-alarm due), the broadcast fires, and the started screen is
	 * returned.
	 */
	Intent fireDueAlarm(boolean preAlarm) {
		Settings settings = IntroActivity.settings;
		AlarmMaster.newAlarm(app, settings);
		Settings.AlarmSettings alarm = settings.alarmSettings[0];
		// scaleNum is one-based, so subtracting one gives the index into scaleSettings.
		int style = Integer.valueOf(alarm.getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1;
		settings.scaleSettings[style].setPair(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()],
				Settings.preAlarmVolume[(preAlarm ? Settings.PreAlarmVolumeT.low : Settings.PreAlarmVolumeT.noPreAlarm).ordinal()]);
		settings.scaleSettings[style].setPair(Settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()],
				Settings.preAlarmOffset[Settings.PreAlarmOffsetT.min5.ordinal()]);
		alarm.setPair(Settings.alarms[Settings.AlarmsT.alarmType.ordinal()], Settings.alarmType[Settings.AlarmTypeT.quick.ordinal()]);
		alarm.setPair(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()], String.valueOf(TestApp.now()));
		alarm.setPair(Settings.alarms[Settings.AlarmsT.onOff.ordinal()], Settings.onOff[Settings.OnOffT.on.ordinal()]);
		AlarmMaster.scheduleNextAlarm(app, settings);
		// Reads what AlarmManager received. The assertion proves that scheduleNextAlarm set a
		// broadcast.
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(next);

		// With the ten-minute alarm and the five-minute pre-alarm, moving the start back 7 minutes
		// puts the pre-alarm 2 minutes past due. Moving it back 11 minutes puts the alarm 1 minute
		// past due.
		alarm.setPair(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()], String.valueOf(TestApp.now() - (preAlarm ? 7 : 11) * 60 * 1000));
		// The saved intent of the scheduled PendingIntent goes straight to a new receiver, the
		// same intent the system would deliver.
		new AlarmReceiver().onReceive(app, shadowOf(next.operation).getSavedIntent());
		// The receiver starts its screen from the application context.
		return shadowOf(app).getNextStartedActivity();
	}

	static void swipe(View v, float fromX, float toX, float downY) {
		// Both events share t as their down time, and the up comes 100 ms later. Y starts at 300
		// and ends downY further down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300 + downY, 0));
	}
}
