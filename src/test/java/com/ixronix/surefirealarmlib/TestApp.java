package com.ixronix.surefirealarmlib;

import android.os.SystemClock;

import java.util.Calendar;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

/**
 * Test helper: Robolectric keeps the app's static fields from one test to the next, while every
 * test gets new preferences. fresh() puts the statics back to how a new process finds them and
 * does the host's part (the media shadow opens every source). The app's package is instrumented
 * (robolectric.properties), so its clock is Robolectric's: fresh() fixes it at Wednesday 12 June
 * 2024, 09:00:00.000 local time, and a test gives one answer at any time of day.
 */
public class TestApp {

	public static void fresh() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JUNE, 12, 9, 0, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntroActivity.settings = null;
		IntroActivity.alarmService = null;
		IntroActivity.appContext = null;
		Settings.introActivity = null;
		Settings.levelListActivity = null;
		Settings.sleepActivity = null;
		Settings.currTheme = Settings.ThemeT.orange;
		AlarmServiceNot.hasBeenStarted = false;
		AlarmServiceNot.currState = AlarmServiceNot.GetAudioMode.stopped;
		AlarmServiceNot.settings = null;
		AlarmServiceNot.sleepCalls = null;
		AlarmServiceNot.alarmFinishedCalls = null;
		AlarmServiceNot.debugCPUMinutesOn = 0;
		AlarmServiceNot.debugCPUMinutesOff = 0;
		DebugCPUTimeReceiver.lastTickTime = 0;
		AlarmMaster.am = null;
		AlarmMaster.amSender = null;
		AlarmMaster.wakeLock = null;
		AlarmMaster.screenWakeLock = null;
		AlarmMaster.currAlarmState = AlarmMaster.AlarmState.noRinging;
		AlarmMaster.currAlarm = 0;
		AlarmMaster.nextFutureAlarmTime = -1;
		AlarmMaster.nextFutureNotPreAlarmTime = -1;
		AlarmMaster.alarmActivityShouldBeRunning = false;
		AlarmMaster.alarmActivityRunning = null;
		AlarmMaster.mainMenuToastOverride = null;
		AlarmMaster.masterSwitchOn = true;
		AlarmMaster.dontDoPreAlarmIfBefore = null;
		AlarmMaster.isInSnooze = null;
		AlarmMaster.timeToDisableAlarm = null;
		AlarmMaster.cachedAlarmTime = null;
		SleepActivity.isPlaying = false;
		AudioPicker.helpDialog = null;
		TimerLog.reset();
	}

	/** The app's clock; the test classes themselves are not instrumented and read the real one. */
	static long now() {
		return ShadowSystem.currentTimeMillis();
	}
}
