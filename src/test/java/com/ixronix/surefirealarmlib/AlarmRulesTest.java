/*
 * Sets up alarms and styles with RingingTest's helpers, moves the clock with SystemClock, runs
 * AlarmMaster.scheduleNextAlarm and checks AlarmMaster's static results. The tests cover
 * progressive snooze lengths, two alarms due at the same moment, the cut-off for a pre-alarm, and
 * a weekly alarm missed days before.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.RingingTest.*;
import static com.ixronix.surefirealarmlib.TestApp.now;
import static org.junit.Assert.*;

import android.os.SystemClock;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;
import com.ixronix.surefirealarmlib.Settings.SnoozeProgressiveT;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scheduling rules that ringing rests on, through AlarmMaster.scheduleNextAlarm; the clock as in RingingTest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 24 * 3600000L;

	@Before
	public void setUp() {
		RingingTest.start();
	}

	@Test
	public void progressiveSnoozeShortensEachSnoozeOfTheStyleTime() {
		int n = alarm(AlarmTypeT.daily, 120, 4);
		set(n, AlarmsT.lastSnoozeUsed, "3");
		set(n, AlarmsT.lastDisableTime, String.valueOf(now()));
		// third snooze of 10 minutes: high halves the minute each time, low takes a quarter off
		long[] expected = { 600000, 337500, 150000 };
		for (SnoozeProgressiveT p : SnoozeProgressiveT.values()) {
			style(4, ScalesT.snoozeProgressive, Settings.snoozeProgressive[p.ordinal()]);
			AlarmMaster.scheduleNextAlarm(app, s);
			assertEquals(now() + expected[p.ordinal()], AlarmMaster.nextFutureNotPreAlarmTime);
			assertTrue(AlarmMaster.isInSnooze[n]);
		}
	}

	@Test
	public void theHigherStyleRingsAndTheOtherDueAlarmIsDismissed() {
		// Style 4 gets no pre-alarm, so its alarm goes straight to ringing.
		style(4, ScalesT.preAlarmVolume, Settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm.ordinal()]);
		int high = alarm(AlarmTypeT.daily, 10, 4);
		int low = alarm(AlarmTypeT.oneTime, 10, 1);
		// Ten minutes and a second later, both alarms are past due at once.
		SystemClock.setCurrentTimeMillis(now() + 10 * 60000L + 1000);
		AlarmMaster.scheduleNextAlarm(app, s);
		assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
		assertEquals(high, AlarmMaster.currAlarm);
		// The lower style's one-time alarm is switched off, while the daily one that rings stays
		// on.
		assertEquals("Off", s.alarmSettings[low].getPairValue(Settings.alarms[AlarmsT.onOff.ordinal()]));
		assertEquals("On", s.alarmSettings[high].getPairValue(Settings.alarms[AlarmsT.onOff.ordinal()]));
	}

	@Test
	public void preAlarmNotLaterThanDontDoPreAlarmIfBeforeIsSkipped() {
		int n = alarm(AlarmTypeT.daily, 30, 3);
		long alarmTime = AlarmMaster.cachedAlarmTime[n];
		// The test takes style 3's pre-alarm to come five minutes before the alarm.
		long preAlarmTime = alarmTime - 5 * 60000L;
		SystemClock.setCurrentTimeMillis(preAlarmTime + 1000);
		AlarmMaster.dontDoPreAlarmIfBefore[n] = preAlarmTime - 1;
		AlarmMaster.scheduleNextAlarm(app, s);
		assertEquals(AlarmMaster.AlarmState.preAlarmRinging, AlarmMaster.currAlarmState);

		// A cut-off one millisecond before the pre-alarm time lets it ring; a cut-off equal to it
		// skips the pre-alarm, and the alarm time becomes the disable time and the next future
		// time.
		AlarmMaster.dontDoPreAlarmIfBefore[n] = preAlarmTime;
		AlarmMaster.scheduleNextAlarm(app, s);
		assertEquals(AlarmMaster.AlarmState.noRinging, AlarmMaster.currAlarmState);
		assertEquals(alarmTime, AlarmMaster.timeToDisableAlarm[n]);
		assertEquals(alarmTime, AlarmMaster.nextFutureAlarmTime);
	}

	@Test
	public void weeklyAlarmMissedWithinThePastWeekStillRings() {
		int n = alarm(AlarmTypeT.weekly, -(3 * 24 * 60 + 60), 1);
		Calendar missed = Calendar.getInstance();
		missed.setTimeInMillis(now() - 3 * DAY - 3600000L);
		char[] days = ".......".toCharArray();
		// Day strings index Sunday as 0, and DAY_OF_WEEK counts Sunday as 1, hence the minus one.
		days[missed.get(Calendar.DAY_OF_WEEK) - 1] = 'X';
		set(n, AlarmsT.days, new String(days));
		set(n, AlarmsT.lastDisableTime, String.valueOf(now() - 4 * DAY));
		AlarmMaster.scheduleNextAlarm(app, s);
		assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
		assertEquals(n, AlarmMaster.currAlarm);

		set(n, AlarmsT.lastDisableTime, String.valueOf(missed.getTimeInMillis() + 1000));
		AlarmMaster.scheduleNextAlarm(app, s);
		assertEquals(AlarmMaster.AlarmState.noRinging, AlarmMaster.currAlarmState);
	}
}
